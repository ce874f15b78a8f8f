/*
 * Connection settings for a bot: an MQTT server URL, Parse and Firebase string maps, a master flag
 * and an optional send-message URL. Jackson reads these JSON keys through @JsonProperty, and the
 * Nitrite Document uses the same snake_case keys. write omits send_message_url when it is blank
 * (null, empty or whitespace), and read sets it only when the key exists, so an absent URL
 * round-trips as absent.
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.Document;
import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Config implements Mappable, Serializable {
    @JsonProperty("mqtt_server_url")
    public String mqttServerUrl;

    @JsonProperty("parse")
    public HashMap<String, String> parseConfig;

    @JsonProperty("firebase")
    public HashMap<String, String> firebaseConfig;

    @JsonProperty("master")
    public boolean master;

    @JsonProperty("send_message_url")
    public String sendMessageUrl;

    public HashMap<String, String> getFirebaseConfig() {
        return firebaseConfig;
    }

    public String getMqttServerUrl() {
        return mqttServerUrl;
    }

    public HashMap<String, String> getParseConfig() {
        return parseConfig;
    }

    public String getSendMessageUrl() {
        return sendMessageUrl;
    }

    public boolean isMaster() {
        return master;
    }

    @Override
    public void read(NitriteMapper mapper, Document document) {
        if (document != null) {
            setMqttServerUrl((String) document.get("mqtt_server_url"));
            // Raw HashMap casts: the value must be a HashMap or null, and its entry types are not
            // checked.
            setFirebaseConfig((HashMap) document.get("firebase"));
            setParseConfig((HashMap) document.get("parse"));
            // The Boolean is unboxed for setMaster, so a missing "master" key throws
            // NullPointerException.
            setMaster((Boolean) document.get("master"));

            if( document.containsKey("send_message_url")) {
                setSendMessageUrl((String) document.get("send_message_url"));
            }
        }
    }

    public void setFirebaseConfig(HashMap<String, String> firebaseConfig) {
        this.firebaseConfig = firebaseConfig;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public void setMqttServerUrl(String mqttServerUrl) {
        this.mqttServerUrl = mqttServerUrl;
    }

    public void setParseConfig(HashMap<String, String> parseConfig) {
        this.parseConfig = parseConfig;
    }

    public void setSendMessageUrl(String sendMessageUrl) {
        this.sendMessageUrl = sendMessageUrl;
    }

    @Override
    public Document write(NitriteMapper mapper) {
        final Document map = new Document();
        map.put("mqtt_server_url", this.getMqttServerUrl());
        map.put("firebase", this.getFirebaseConfig());
        map.put("parse", this.getParseConfig());
        map.put("master", this.isMaster());

        if( !StringUtils.isBlank(this.getSendMessageUrl())) {
            map.put("send_message_url", this.getSendMessageUrl());
        }

        return map;
    }
}
