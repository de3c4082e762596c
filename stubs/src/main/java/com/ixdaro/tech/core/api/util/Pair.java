// Stand-in for the platform's pair (stubs/, see README).
package com.ixdaro.tech.core.api.util;

public record Pair<L, R>(L left, R right) {

	public L getLeft() {
		return left;
	}

	public R getRight() {
		return right;
	}
}
