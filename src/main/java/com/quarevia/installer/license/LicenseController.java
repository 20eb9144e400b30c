/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.quarevia.installer.license;

public class LicenseController {
}
