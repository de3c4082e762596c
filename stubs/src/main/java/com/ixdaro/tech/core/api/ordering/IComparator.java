// Stand-in for the platform's comparator (stubs/, see README).
package com.ixdaro.tech.core.api.ordering;

import java.io.Serializable;
import java.util.Comparator;

public interface IComparator<T> extends Comparator<T>, Serializable {
}
