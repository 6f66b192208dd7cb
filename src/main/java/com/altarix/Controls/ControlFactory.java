package com.altarix.Controls;

/**
 * Has no members; the control-building factory is com.altarix.CustomFields.ControlFactory.
 */
public class ControlFactory {
}
