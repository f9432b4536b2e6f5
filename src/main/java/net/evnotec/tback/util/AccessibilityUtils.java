/*
 * Reads and rewrites the secure setting ENABLED_ACCESSIBILITY_SERVICES, which holds enabled
 * accessibility services as flattened component names joined by ':'. getEnabledServices parses
 * that string into a set, and setServiceEnabledForUser adds or removes one component and writes
 * the joined set back; setServiceEnabled first looks up the current user id by reflection.
 * getTextForLocale separately resolves a string resource in a chosen locale. Writing a secure
 * setting requires the WRITE_SECURE_SETTINGS permission.
 */
package net.evnotec.tback.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.UserHandle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.ArraySet;
import android.view.accessibility.AccessibilityManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RequiresApi(api = Build.VERSION_CODES.M)
public class AccessibilityUtils {
    /**
     * One splitter instance is shared by every call and keeps its position between uses, so each
     * parse resets it with setString, and parses must not overlap.
     */
    static final TextUtils.SimpleStringSplitter SEPARATOR_SPLITTER;
    public static final char SERVICE_SEPARATOR = ':';

    static {
        SEPARATOR_SPLITTER = new TextUtils.SimpleStringSplitter(SERVICE_SEPARATOR);
    }

    /**
     * A missing setting gives an immutable empty set. Otherwise the value is split on ':', so
     * "a/.B:c/.D" yields two components. Any piece that unflattenFromString cannot parse, such as
     * an empty piece from "a/.B::c/.D", is dropped, and repeated names collapse in the HashSet.
     */
    public static Set<ComponentName> getEnabledServices(Context context, int userId) {
        String enabledServicesSetting = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServicesSetting == null) {
            return Collections.emptySet();
        }
        Set<ComponentName> enabledServices = new HashSet();
        TextUtils.SimpleStringSplitter colonSplitter = SEPARATOR_SPLITTER;
        colonSplitter.setString(enabledServicesSetting);
        while (colonSplitter.hasNext()) {
            ComponentName enabledService = ComponentName.unflattenFromString(colonSplitter.next());
            if (enabledService != null) {
                enabledServices.add(enabledService);
            }
        }
        return enabledServices;
    }

    /**
     * Copies the current configuration and changes only its locale, then reads the text through a
     * configuration context, so the app's own resources keep their locale.
     */
    public static CharSequence getTextForLocale(Context context, Locale locale, int resId) {
        Resources resources = context.getResources();
        Configuration oldConfiguration = resources.getConfiguration();
        Configuration newConfiguration = new Configuration(oldConfiguration);
        newConfiguration.setLocale(locale);
        return context.createConfigurationContext(newConfiguration).getText(resId);
    }

    /**
     * UserHandle.myUserId is reached by reflection; if the lookup or call fails, the stack trace
     * is printed and -1 is passed on as the user id.
     */
    public static void setServiceEnabled(final Context context, ComponentName service, boolean enabled) {
        Method myUserId;
        int userId = -1;
        try {
            myUserId = UserHandle.class.getDeclaredMethod("myUserId");
            myUserId.setAccessible(true);
            userId = (int) myUserId.invoke(null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        setServiceEnabledForUser(context, service, enabled, userId);
    }

    public static void setServiceEnabledForUser(Context context, ComponentName service, boolean enabled, int userId) {
        Set<ComponentName> enabledServices = getEnabledServices(context, userId);
        // The empty set from getEnabledServices can be immutable, so it is replaced with a new set
        // before add or remove is called.
        if (enabledServices.isEmpty()) {
            enabledServices = new ArraySet(1);
        }
        if (enabled) {
            enabledServices.add(service);
        } else {
            enabledServices.remove(service);
            Set<ComponentName> installedServices = getInstalledServices(context);
            // Looks for a still enabled installed service; the result is not used.
            Iterator<ComponentName> iterator = enabledServices.iterator();
            while (iterator.hasNext() && !installedServices.contains(iterator.next())) {
            }
        }
        // Joins with ':' and then drops the trailing separator: {a/.B, c/.D} builds "a/.B:c/.D:"
        // and is written as "a/.B:c/.D". An empty set writes an empty string.
        StringBuilder enabledServicesBuilder = new StringBuilder();
        for (ComponentName enabledService : enabledServices) {
            enabledServicesBuilder.append(enabledService.flattenToString());
            enabledServicesBuilder.append(SERVICE_SEPARATOR);
        }
        int enabledServicesBuilderLength = enabledServicesBuilder.length();
        if (enabledServicesBuilderLength > 0) {
            enabledServicesBuilder.deleteCharAt(enabledServicesBuilderLength - 1);
        }
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabledServicesBuilder.toString());
    }

    /**
     * Builds package and class component names from each installed service's ResolveInfo; a null
     * list from AccessibilityManager gives an empty set.
     */
    private static Set<ComponentName> getInstalledServices(Context context) {
        Set<ComponentName> installedServices = new HashSet();
        installedServices.clear();
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> serviceInfos = accessibilityManager.getInstalledAccessibilityServiceList();
        if (serviceInfos != null) {
            for (AccessibilityServiceInfo serviceInfo : serviceInfos) {
                ResolveInfo resolveInfo = serviceInfo.getResolveInfo();
                installedServices.add(new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name));
            }
        }
        return installedServices;
    }
}
