package dev.pritaria.libs.adventure.dialog;

/**
 * Something that can be represented as a dialog.
 */
public interface DialogLike {
}
