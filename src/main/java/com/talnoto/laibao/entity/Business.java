package com.talnoto.laibao.entity;

/**
 * A business that takes goods in exchange; only the BaseEntity fields are used.
 */
public class Business extends BaseEntity {
}
