/*
 * Declares a public final class with no fields or methods of its own.
 */
package com.calnefen.rydrawing.update;

public final class EmptyUpdateHolderC {
}
