package com.weldario.mark.model.entity;

/**
 * One countersign in a CountersignsData list.
 */
public class Countersign {
}
