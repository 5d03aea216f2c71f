// Stand-in for the host platform: conversion metadata service (no entity has a link set here).
package kd.bos.servicehelper.botp;

import kd.bos.entity.LinkSetElement;

public class ConvertMetaServiceHelper {

    public static LinkSetElement loadLinkSet(String entityNumber) {
        return null;
    }
}
