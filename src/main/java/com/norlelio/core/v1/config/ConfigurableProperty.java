package com.norlelio.core.v1.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The definition of one setting: its name, description, value and the values it may take. A
 * property with a dependency is active only while the named property has the given value.
 */
public class ConfigurableProperty implements Serializable {

    private String name;
    private String description;
    private String value;
    private boolean isRequired;
    private boolean isSensitive;
    private List<String> possibleValues = new ArrayList<String>();
    private String dependencyPropertyName;
    private String dependencyValue;

    public ConfigurableProperty(String name) {
        this.name = name;
    }

    public ConfigurableProperty copy() {
        ConfigurableProperty copy = new ConfigurableProperty(name)
            .setDescription(description)
            .setValue(value)
            .setIsRequired(isRequired)
            .setIsSensitive(isSensitive)
            .setDependency(dependencyPropertyName, dependencyValue);
        copy.possibleValues = new ArrayList<String>(possibleValues);
        return copy;
    }

    public String getName() {
        return name;
    }

    public ConfigurableProperty setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getValue() {
        return value;
    }

    public ConfigurableProperty setValue(String value) {
        this.value = value;
        return this;
    }

    public ConfigurableProperty setIsRequired(boolean isRequired) {
        this.isRequired = isRequired;
        return this;
    }

    public boolean isSensitive() {
        return isSensitive;
    }

    public ConfigurableProperty setIsSensitive(boolean isSensitive) {
        this.isSensitive = isSensitive;
        return this;
    }

    public ConfigurableProperty addPossibleValue(String possibleValue) {
        possibleValues.add(possibleValue);
        return this;
    }

    public ConfigurableProperty setPossibleValues(String... possibleValues) {
        this.possibleValues = new ArrayList<String>(Arrays.asList(possibleValues));
        return this;
    }

    public ConfigurableProperty setDependency(String propertyName, String value) {
        this.dependencyPropertyName = propertyName;
        this.dependencyValue = value;
        return this;
    }

    public boolean hasDependency() {
        return dependencyPropertyName != null;
    }

    public String getDependencyPropertyName() {
        return dependencyPropertyName;
    }

    public boolean hasDependencyValue(String value) {
        return value != null && value.equals(dependencyValue);
    }

    public Map<String,Object> toJsonObject() {
        Map<String,Object> result = new LinkedHashMap<String,Object>();
        result.put("name", name);
        result.put("description", description);
        result.put("value", value);
        result.put("isRequired", isRequired);
        result.put("isSensitive", isSensitive);
        result.put("possibleValues", new ArrayList<String>(possibleValues));
        result.put("dependencyPropertyName", dependencyPropertyName);
        result.put("dependencyValue", dependencyValue);
        return result;
    }
}
