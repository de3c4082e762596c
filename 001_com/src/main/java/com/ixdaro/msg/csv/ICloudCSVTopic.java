package com.ixdaro.msg.csv;

import com.ixdaro.cloud.entity.ICloudEntityPath;
import com.selsaren.msg.csv.ICSVTopic;

import java.util.regex.Pattern;

/**
 * Extension of {@link ICSVTopic} to support pattern.
 *
 */
public interface ICloudCSVTopic<E> extends ICSVTopic<ICloudEntityPath<E>> {

	/**
	 * Sets the compiled pattern
	 * @param pattern the pattern
	 */
	public void setPattern(Pattern pattern);

}
