package com.talnoto.laibao.entity;

import com.talnoto.laibao.util.CountUtil;

import java.util.LinkedList;
import java.util.List;

public class ArrangeStore<T extends LocationEntity> {

	/**
	 * Maximum entries per group, counting the head.
	 */
	private final static int SIZE = 20;

	private final static int DISTANCE = 50;

	private T head;

	private List<T> list = new LinkedList<>();

	public T getHead() {
		return head;
	}

	public List<T> getList() {
		return list;
	}

	// The first entry becomes the head; later entries are accepted only while
	// the group is not full and they lie close enough to the head.
	public boolean add(T value) {
		boolean flag = false;
		if(list.isEmpty()) {
			list.add(value);
			head = value;
			flag = true;
		} else if(list.size() < SIZE) {
			// The distance is cut to an int before the comparison, so 49.9 counts as 49 and is
			// accepted, while 50.0 is rejected.
			boolean islegal = calculate(head, value) < DISTANCE;
			if(islegal) {
				list.add(value);
				flag = true;
			}
		}
		return flag;
	}

	private int calculate(T head, T value) {
		return (int) CountUtil.getDistance(head.latitude, head.longitude, value.latitude, value.longitude);
	}
}
