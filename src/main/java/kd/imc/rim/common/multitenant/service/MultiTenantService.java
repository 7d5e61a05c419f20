/*
 * Holds no state and takes no input, so every caller sees the same deployment kind on every call
 * and no licence check is ever switched off here.
 */
package kd.imc.rim.common.multitenant.service;

/**
 * Deployment kind of the invoice assistant. In the multi-tenant (shared) deployment some forms
 * open without the tax-number licence check.
 */
public class MultiTenantService {

    /**
     * Always false: this module is the local deployment (AbstractFpzsService.newInstance gives
     * FpzsLocalService), so the licence checks stay in force.
     */
    public boolean isMultiTenant() {
        return false;
    }
}
