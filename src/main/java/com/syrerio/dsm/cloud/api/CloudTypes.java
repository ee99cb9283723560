/*
 * Maps each supported cloud type to the jclouds provider id used to build its context; swift and
 * softlayer share one id.
 */
package com.syrerio.dsm.cloud.api;

public enum CloudTypes {
    swift("openstack-swift"), softlayer("openstack-swift"), azure("azureblob"), s3("aws-s3"), file("filesystem");

    private final String builderName;


    private CloudTypes(final String builderName) {
        this.builderName = builderName;
    }


    public String getContextBuilderName() {
        return builderName;
    }
}
