/*
 * Holds an array of results and stores the passed array reference itself.
 */
package com.talnoto.laibao.util.rx;

public class CombineResult<T> {
    public T[] result;

    public CombineResult(T[] result) {
        this.result = result;
    }
}
