/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package com.tangosol.coherence.transaction.internal.xa;

class TxBranchState$1
    {
    }
