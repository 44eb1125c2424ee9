/*
 * Empty class that declares no fields or methods, so its instances carry no state.
 */
package com.cyvaren.nfc.data;

public class NFCTagParameters
{
}
