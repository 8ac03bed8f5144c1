/*
 * Declares the hook that performs field injection on an AdBlockVpnService.
 */
package com.rentaza.adblocker.service;

public interface AdBlockVpnService_GeneratedInjector {
  void injectAdBlockVpnService(AdBlockVpnService adBlockVpnService);
}
