/*
 * Immutable pair of two values of any types, fixed at construction and read through its public
 * final fields.
 */
package com.taptap.antiaddiction.entity;

public class Tuple<A, B> {
  public final A firstParam;
  public final B secondParam;

  public Tuple(A firstParam, B secondParam) {
    this.firstParam = firstParam;
    this.secondParam = secondParam;
  }

  public static <A, B> Tuple<A, B> create(A firstParam, B secondParam) {
    return new Tuple<>(firstParam, secondParam);
  }
}
