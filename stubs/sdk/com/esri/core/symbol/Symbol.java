/*
 * Stand-in for com.esri.core.symbol.Symbol of the ArcGIS Runtime for Android 10.2 SDK:
 * how a graphic looks. This stand-in's map draws no graphics, so a symbol only keeps its settings.
 */
package com.esri.core.symbol;

public abstract class Symbol {
}
