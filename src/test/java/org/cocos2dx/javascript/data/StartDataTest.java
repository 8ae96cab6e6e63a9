/*
 * Checks that StartData.toString renders its fields as one JSON object, in the order userid to
 * clientchannel, with the number unquoted and the unset clientchannel written as null.
 */
package org.cocos2dx.javascript.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartDataTest {

    @Test
    public void toStringIsJsonWithUnsetStringsAsNull() {
        StartData data = new StartData();
        data.setUserid(7);
        data.setToken("t");
        data.setCountry("cn");
        data.setProvince("p");
        data.setCity("c");
        data.setDevice("phone");
        data.setDeviceid("d");
        data.setClientip("1.2.3.4");
        data.setClientversion("1.0");
        assertEquals("{\"userid\":7,\"token\":\"t\",\"country\":\"cn\",\"province\":\"p\",\"city\":\"c\","
                + "\"device\":\"phone\",\"deviceid\":\"d\",\"clientip\":\"1.2.3.4\",\"clientversion\":\"1.0\","
                + "\"clientchannel\":null}", data.toString());
    }
}
