package com.ixdaro.source.common.api.report;

/**
 * Report of the publication of a message, given to {@link com.ixdaro.source.common.api.IMessage#onPublished(IPublicationInfo)}.
 */
public interface IPublicationInfo {
}
