/*
 * Empty marker interface that declares no methods to implement.
 */
package com.talnoto.laibao.base;

public interface BasePresenter {
}
