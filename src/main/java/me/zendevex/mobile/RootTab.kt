/*
 * Defines three fixed values, MAP, GUIDE and ACCOUNT, whose ordinals follow this declaration
 * order.
 */
package me.zendevex.mobile

enum class RootTab {
    MAP,
    GUIDE,
    ACCOUNT,
}
