// Plain single-process stand-in for the host API.
package com.tangosol.util;

import java.util.LinkedHashSet;

/**
 * A Set for few elements.
 */
public class LiteSet
        extends LinkedHashSet
    {
    }
