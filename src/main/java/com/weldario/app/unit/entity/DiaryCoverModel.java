/*
 * Holds a cover entry: its image by URL, resource id or file, plus its name, id and selection
 * flag.
 */
package com.weldario.app.unit.entity;

import java.io.File;

/**
 * 封面实体
 */
public class DiaryCoverModel {
    public String imgUrl = "";
    public int resourcesId = 0;
    public boolean isSelect = false;
    public int property = 0;
    public File file;
    public String coverName = "";
    public String coverId = "";
}
