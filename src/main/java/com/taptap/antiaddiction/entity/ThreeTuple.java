/*
 * Holds three values of independent types in final fields, so a tuple keeps the same references
 * after construction. create infers the type arguments.
 */
package com.taptap.antiaddiction.entity;

public class ThreeTuple<A, B, C> {
  public final A firstParam;
  public final B secondParam;
  public final C thirdParam;

  public ThreeTuple(A firstParam, B secondParam, C thirdParam) {
    this.firstParam = firstParam;
    this.secondParam = secondParam;
    this.thirdParam = thirdParam;
  }

  public static <A, B, C> ThreeTuple<A, B, C> create(A firstParam, B secondParam, C thirdParam) {
    return new ThreeTuple<>(firstParam, secondParam, thirdParam);
  }
}
