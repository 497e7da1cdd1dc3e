/*
 * Declares the calls the page's script can make into the app, grouped by feature. None returns a
 * value: implementations such as ContactBridge answer later by running callbacks in the page.
 */
package com.pridalia.dps.mobile.sdk

interface NetworkStatusSource {
    fun checkNetworkStatus()
    fun getDeviceInfo()
}

interface PermissionInterface {
    fun checkPermissions()
}

interface ContactInterface {
    fun getContacts()
    fun getOneContact()
}

interface LocationInterface {
    fun getLocation()
}

interface QRCodeInterface {
    fun scanQRCode()
    fun selectQRCodeFromPhotos()
}

interface PhotoInterface {
    fun takePhoto(maxWidth: Int, maxHeight: Int)
    fun selectFromPhotos(maxWidth: Int, maxHeight: Int)
}

interface ShareInterface {
    fun shareText(text: String, url: String?)
    fun sharePhoto(base64Image: String, text: String?, url: String?)
    fun printPhoto(base64Image: String, text: String?, url: String?)
}

interface PopupInterface {
    fun dismissPopup()
}

interface SessionInterface {
    fun fetchTag(name: String)
    /**
     * In SessionBridge, this form stores url under name before handing the value back.
     */
    fun fetchTag(name: String, url: String)
    fun sessionTimeout()
    fun sessionTimeout(name: String)
}
