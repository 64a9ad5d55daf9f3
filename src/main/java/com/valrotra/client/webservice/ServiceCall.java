/*
 * Value pair of an entity type and a service name that a service router takes and returns;
 * equality and hash code cover both fields, so a call can serve as a map key.
 */
package com.valrotra.client.webservice;

import com.valrotra.datamodel.EntityType;

import java.util.Objects;

/**
 * A service of a type, e.g. EAService.query on BASE*Issue; equal calls are routed alike.
 */
public class ServiceCall {

    private final EntityType type;
    private final String service;

    public ServiceCall(EntityType type, String service) {
        this.type = type;
        this.service = service;
    }

    public EntityType getType() {
        return type;
    }

    public String getService() {
        return service;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServiceCall)) return false;
        ServiceCall that = (ServiceCall) o;
        // Objects.equals lets either field be null, so two calls with a null type and the same
        // service are equal.
        return Objects.equals(type, that.type) && Objects.equals(service, that.service);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, service);
    }

    @Override
    public String toString() {
        // A null type prints as "null", e.g. null.query.
        return type + "." + service;
    }
}
