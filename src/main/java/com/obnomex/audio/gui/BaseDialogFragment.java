/*
 * Empty base class over ClickBindingBase that both player dialog fragments in this package extend.
 */
package com.obnomex.audio.gui;

import com.obnomex.base.ClickBindingBase;

public class BaseDialogFragment extends ClickBindingBase
{

}
