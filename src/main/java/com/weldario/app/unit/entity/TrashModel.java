/*
 * Wraps a DataInfo with a selection flag; the constructor replaces the default instance with the
 * one given.
 */
package com.weldario.app.unit.entity;

import com.weldario.mark.model.entity.DataInfo;

public class TrashModel {
    public boolean isSelected = false;
    public DataInfo dataInfo = new DataInfo();

    public TrashModel(DataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }
}
