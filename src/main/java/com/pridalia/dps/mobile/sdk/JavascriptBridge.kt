/*
 * Exposes one object to WebView JavaScript whose methods each forward, unchanged, to a per-feature
 * controller. The controllers are created once, when the bridge is built. The device-info,
 * permission, contact, location, QR-code and photo controllers receive both the fragment and the
 * evaluateJS callback. The share, popup and session controllers receive only the fragment. Every
 * method returns Unit, so any result the page sees must be pushed back by a controller, for
 * example through evaluateJS.
 */
package com.pridalia.dps.mobile.sdk

import android.app.Activity
import android.webkit.JavascriptInterface
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONException
import java.text.ParseException

/**
 * Defines the behavior of a ``JavascriptBridge``
 *
 * @property activity Gets an instance of the host activity.
 * @property fragment Holds the Bridge Fragment
 * @property evaluateJS Evaluates Java Script
 */
class JavascriptBridge(
    val activity: Activity?,
    val fragment: BridgeFragment,
    val evaluateJS: (String) -> Unit
) : NetworkStatusSource, PermissionInterface, ContactInterface, LocationInterface, QRCodeInterface, PhotoInterface, ShareInterface, PopupInterface, SessionInterface {

    /**
     * Each bridge instance owns its own controllers, so two bridges never share a controller.
     * deviceInfoController serves both checkNetworkStatus and getDeviceInfo, and qrCodeController
     * serves both QR entry points.
     */
    private val deviceInfoController = DeviceInfoBridge(fragment, evaluateJS)
    private val permissionController = PermissionBridge(fragment, evaluateJS)
    private val contactController = ContactBridge(fragment, evaluateJS)
    private val locationController = LocationBridge(fragment, evaluateJS)
    private val qrCodeController = QRCodeBridge(fragment, evaluateJS)
    private val photoController = PhotoBridge(fragment, evaluateJS)
    /**
     * Without evaluateJS these three controllers have no callback of their own for sending results
     * back to the page.
     */
    private val shareController = ShareBridge(fragment)
    private val popupController = PopupBridge(fragment)
    private val sessionController = SessionBridge(fragment)

    @JavascriptInterface
    override fun checkNetworkStatus() {
        deviceInfoController.checkNetworkStatus()
    }

    @JavascriptInterface
    override fun checkPermissions() {
        permissionController.checkPermissions()
    }

    @JavascriptInterface
    override fun dismissPopup() {
        popupController.dismissPopup()
    }

    /**
     * The page chooses between this overload and the one taking a url by the number of arguments
     * it passes; sessionTimeout is overloaded the same way.
     */
    @JavascriptInterface
    override fun fetchTag(name: String) {
        sessionController.fetchTag(name)
    }

    @JavascriptInterface
    override fun fetchTag(name: String, url: String) {
        sessionController.fetchTag(name, url)
    }

    @JavascriptInterface
    @Throws(ParseException::class, JSONException::class)
    override fun getContacts() {
        contactController.getContacts()
    }

    @JavascriptInterface
    @Throws(IllegalAccessException::class, JSONException::class)
    override fun getDeviceInfo() {
        deviceInfoController.getDeviceInfo()
    }

    @JavascriptInterface
    override fun getLocation() {
        locationController.getLocation()
    }

    @JavascriptInterface
    override fun getOneContact() {
        contactController.getOneContact()
    }

    /**
     * text and url may be null, while base64Image is required, and all three reach the share
     * controller unchanged.
     */
    @JavascriptInterface
    override fun printPhoto(base64Image: String, text: String?, url: String?) {
        shareController.printPhoto(base64Image, text, url)
    }

    @JavascriptInterface
    override fun scanQRCode() {
        qrCodeController.scanQRCode()
    }

    @JavascriptInterface
    override fun selectFromPhotos(maxWidth: Int, maxHeight: Int) {
        photoController.selectFromPhotos(maxWidth, maxHeight)
    }

    @JavascriptInterface
    override fun selectQRCodeFromPhotos() {
        qrCodeController.selectQRCodeFromPhotos()
    }

    @JavascriptInterface
    override fun sessionTimeout() {
        sessionController.sessionTimeout()
    }

    @JavascriptInterface
    override fun sessionTimeout(name: String) {
        sessionController.sessionTimeout(name)
    }

    @JavascriptInterface
    override fun sharePhoto(base64Image: String, text: String?, url: String?) {
        shareController.sharePhoto(base64Image, text, url)
    }

    @JavascriptInterface
    override fun shareText(text: String, url: String?) {
       shareController.shareText(text, url)
    }

    @JavascriptInterface
    override fun takePhoto(maxWidth: Int, maxHeight: Int) {
        photoController.takePhoto(maxWidth, maxHeight)
    }
}
