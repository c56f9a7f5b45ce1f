/*
 * Only vendor-id, product-id, class, subclass and protocol are read, as decimal integers, and any
 * parse failure becomes an IllegalArgumentException. A device passes when its ids match and the
 * class triple fits either the device itself or any single interface.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the UVC camera library (a USB camera device) so the app runs under Robolectric:
 * one <usb-device> entry of a device filter XML resource. -1 matches any value.
 */
public final class DeviceFilter {
    final int vendorId, productId, deviceClass, subclass, protocol;

    DeviceFilter(XmlPullParser parser) {
        vendorId = intAttribute(parser, "vendor-id");
        productId = intAttribute(parser, "product-id");
        deviceClass = intAttribute(parser, "class");
        subclass = intAttribute(parser, "subclass");
        protocol = intAttribute(parser, "protocol");
    }

    private static int intAttribute(XmlPullParser parser, String name) {
        final String value = parser.getAttributeValue(null, name);
        return value == null ? -1 : Integer.parseInt(value.trim());
    }

    /** Reads every <usb-device> entry of the XML resource xmlId. */
    public static List<DeviceFilter> getDeviceFilters(Context context, int xmlId) {
        final List<DeviceFilter> filters = new ArrayList<>();
        final XmlResourceParser parser = context.getResources().getXml(xmlId);
        try {
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "usb-device".equals(parser.getName()))
                    filters.add(new DeviceFilter(parser));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad device filter resource " + xmlId, e);
        } finally {
            parser.close();
        }
        return filters;
    }

    private boolean matches(int cls, int sub, int proto) {
        return (deviceClass == -1 || deviceClass == cls) && (subclass == -1 || subclass == sub)
                && (protocol == -1 || protocol == proto);
    }

    /** True when ids match and the class triple matches the device or one of its interfaces. */
    boolean matches(UsbDevice device) {
        if ((vendorId != -1 && vendorId != device.getVendorId()) || (productId != -1 && productId != device.getProductId()))
            return false;
        if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol()))
            return true;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            final UsbInterface intf = device.getInterface(i);
            if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol()))
                return true;
        }
        return false;
    }
}
