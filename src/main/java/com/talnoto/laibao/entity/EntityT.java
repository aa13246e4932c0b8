package com.talnoto.laibao.entity;

/**
 * The file server's answer: code 200 on success, with the content.
 */
public class EntityT<T> {

	private int code;
	private T content;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public T getContent() {
		return content;
	}

	public void setContent(T content) {
		this.content = content;
	}
}
