package com.pridalia.dps.mobile.sdk

typealias RgbLuminanceSource = com.google.zxing.RGBLuminanceSource
typealias BinaryBitmap = com.google.zxing.BinaryBitmap
typealias HybridBinarizer = com.google.zxing.common.HybridBinarizer
typealias MultiFormatReader = com.google.zxing.MultiFormatReader
typealias ResultPoint = com.google.zxing.ResultPoint
typealias QrFormat = com.google.zxing.BarcodeFormat
typealias BarcodeResult = com.journeyapps.barcodescanner.BarcodeResult
typealias BarcodeCallback = com.journeyapps.barcodescanner.BarcodeCallback
typealias FormatDecoderFactory = com.journeyapps.barcodescanner.DefaultDecoderFactory
