/*
 * Callback that reports a region code string and its new checked state.
 */
package com.lanvania.contact.ui;

/**
 * 开关监听
 */
public interface OnChangedListener {
	void OnChanged(String strRegionCode, boolean CheckState);
}
