package com.talnoto.laibao.service.bean;

import com.talnoto.laibao.entity.MediaEntity;

/**
 * Pushed by the chat socket with path "Set/Scenario": a changed media.
 */
public class ScenarioBean {

    private MediaEntity data;

    public MediaEntity getData() {
        return data;
    }
}
