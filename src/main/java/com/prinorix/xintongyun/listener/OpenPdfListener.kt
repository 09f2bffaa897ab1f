package com.prinorix.xintongyun.listener

/**
 * Receives the PDF address as a non-null string, such as the agreement URLs in XtyConfig.
 */
interface OpenPdfListener {
  fun openPdf(pdfUrl:String)
}
