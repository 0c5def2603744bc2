/*
 * Builds a DynamicDns from the saved settings. It returns null when the provider index is zero or
 * below, meaning the feature is off. Otherwise it picks the provider URI from a resource array by
 * that index.
 */
package org.xeustechnologies.android.kws.dd;

import android.content.Context;

import org.xeustechnologies.android.kws.R;
import org.xeustechnologies.android.kws.Settings;

public class DynamicDnsFactory {

    public static DynamicDns create(Context context) {

        Settings settings = Settings.create(context);

        if (settings.getDynamicDns() <= 0) return null;

        String dduris[] = context.getResources().getStringArray(R.array.dyn_dns_provider_uris);

        DynamicDns ddns = new DynamicDns();
        ddns.setPassword(settings.getDynDnsPassword());
        ddns.setUsername(settings.getDynDnsUsername());
        // The saved index points straight into the array, so it must lie within the array's
        // bounds.
        ddns.setUri(dduris[settings.getDynamicDns()]);

        if (settings.getDynamicDns() == 2) {
            // Only provider 2 also sends an explicit Host header equal to its URI.
            ddns.addHeader("Host", dduris[settings.getDynamicDns()]);
        }

        return ddns;
    }

}
