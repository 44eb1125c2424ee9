/*
 * Marker annotation with no members; having no @Retention, it is kept in class files but cannot be
 * read by reflection at run time.
 */
package com.cyvaren.annotations;

public @interface SecureMessagingSupported
{
}
