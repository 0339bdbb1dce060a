/*
 * An empty interface: it declares no methods, so implementing it requires nothing.
 */
package com.lanvania.contact.site;

public interface Site {
}
