// Stand-in for the datastore's versions (stubs/, see README).
package com.ixdaro.tech.mvcc.api;

public interface IEpoch {

	String MASTER_BRANCH_NAME = "master";
}
