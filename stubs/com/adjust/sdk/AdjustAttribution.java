// Stand-in for the Adjust SDK's attribution record (an ad service): the fields a test or the example fills.
package com.adjust.sdk;

public final class AdjustAttribution {
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
}
