/*
 * Maps a cloud type name, matched case-insensitively, and an endpoint URL to a jclouds context
 * builder name, and constructs the matching storage provider. All the work happens in the
 * constructor; the getters only return what it set. Overrides are built only for the file type and
 * for the softlayer and ibmcloudswift names. A null or empty type throws, and some types also
 * reject a missing url.
 */
package com.syrerio.dsm.cloud.api;

import java.util.Properties;

public class CloudTypeParser {

    /**
     * Holds the builder name of the matched CloudTypes constant, or null when no branch matched.
     */
    private String builderType = null;

    private String endpointURL = null;

    /**
     * Non-null only for file, softlayer and ibmcloudswift, which are the only branches that create
     * a Properties.
     */
    private Properties overrides = null;

    /**
     * Either a ProviderJClouds, a ProviderAzure or one of the two S3 providers, depending on the
     * branch taken.
     */
    private AbstractCloudProvider provider = null;

    /**
     * A non-empty cloudType that matches none of the names throws nothing, so all four getters
     * then return null.
     */
    public CloudTypeParser(final String cloudType, final String url) {
        // Where we parse cloudType options and url and set up variables

        // Make sure the required parameters are set
        if (!(cloudType == null || cloudType.isEmpty())) {
            // Only swift and the softlayer family reject a null or empty url, and s3 a null one;
            // azure and file take whatever url is passed.
            if ("swift".equalsIgnoreCase(cloudType)) {
                if (url == null || url.isEmpty()) {
                    throw new IllegalArgumentException("url parameter cannot be null nor empty");
                }
                builderType = CloudTypes.swift.getContextBuilderName();
                endpointURL = url;
                provider = new ProviderJClouds(builderType, endpointURL);

            }
            else if ("softlayer".equalsIgnoreCase(cloudType) || "ibmcloudswift".equalsIgnoreCase(cloudType) || "v1swift".equalsIgnoreCase(cloudType)) {
                if (url == null || url.isEmpty()) {
                    throw new IllegalArgumentException("url parameter cannot be null nor empty");
                }
                // v1swift shares this builder name but gets no credential-type override, so only
                // softlayer and ibmcloudswift differ from plain swift in their overrides.
                builderType = CloudTypes.softlayer.getContextBuilderName();
                endpointURL = url;
                // legacy softlayer cloud uses the type tempAuthCredentials
                if ("softlayer".equalsIgnoreCase(cloudType) || "ibmcloudswift".equalsIgnoreCase(cloudType)) {
                    overrides = new Properties();
                    overrides.put("jclouds.keystone.credential-type", "tempAuthCredentials");
                    provider = new ProviderJClouds(builderType, endpointURL, overrides);
                }
                else {
                    provider = new ProviderJClouds(builderType, endpointURL);
                }
            }
            else if ("azure".equalsIgnoreCase(cloudType)) {
                builderType = CloudTypes.azure.getContextBuilderName();
                // Azure takes url as passed, null included, and hands it straight to
                // ProviderAzure.
                endpointURL = url;
                provider = new ProviderAzure(endpointURL);
            }

            else if ("s3".equalsIgnoreCase(cloudType)) {
                // s3 allows an empty url but not a null one, because the contains check below
                // would throw on null.
                if (url == null) {
                    throw new IllegalArgumentException("url parameter cannot be null");
                }
                builderType = CloudTypes.s3.getContextBuilderName();
                endpointURL = url;

                // a '|' in the endpoint selects the retrying provider
                if (endpointURL.contains("|")) {
                    provider = new ProviderS3Retry(endpointURL);
                }
                else {
                    provider = new ProviderS3(endpointURL);
                }
            }
            else if ("file".equalsIgnoreCase(cloudType)) {
                builderType = CloudTypes.file.getContextBuilderName();
                endpointURL = url;

                // Override the endpoint with the directory specified by
                // endpointURL
                overrides = new Properties();
                // A null url still puts the basedir key, with an empty value, so the file type
                // always carries this property.
                if (endpointURL == null) {
                    overrides.put("jclouds.filesystem.basedir", "");
                }
                else {
                    overrides.put("jclouds.filesystem.basedir", endpointURL);
                }

                // The same endpoint also goes to ProviderJClouds, whose connect uses it as a file
                // URI only if the path exists.
                provider = new ProviderJClouds(builderType, endpointURL, overrides);
            }

        }
        else {
            throw new IllegalArgumentException("cloudType parameter cannot be null nor empty");
        }
    }

    public String getBuilderType() {
        return builderType;
    }

    public String getEndpointURL() {
        return endpointURL;
    }

    public Properties getOverrides() {
        return overrides;
    }

    public AbstractCloudProvider getProvider() {
        return provider;
    }

}
