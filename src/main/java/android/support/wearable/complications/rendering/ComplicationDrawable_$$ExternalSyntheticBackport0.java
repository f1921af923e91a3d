/*
 * Empty final class with no fields, constructors or methods.
 */
package android.support.wearable.complications.rendering;

public final class ComplicationDrawable_$$ExternalSyntheticBackport0
{
}
