/*
 * Stand-in for Google Tag Manager's ContainerHolder (the Tag Manager server cannot be had).
 */
package com.google.android.gms.tagmanager;

public class ContainerHolder {

    private final Container container;

    ContainerHolder(Container container) {
        this.container = container;
    }

    public Container getContainer() {
        return container;
    }
}
