/*
 * Empty generic marker interface; T has no bound and no use.
 */
package com.talnoto.laibao.base;

public interface BaseView<T> {
}
