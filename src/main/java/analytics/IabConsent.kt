/*
 * Decides consent from two parsed consent strings in a cookie map. It returns true only when three
 * single characters all read as the digit 1.
 */
package analytics

class IabConsent {
    
    companion object {
        
        private const val IabParsedPurposeConsent = "iabParsedPurposeConsents"
        private const val IabParsedVendorConsents = "iabParsedVendorConsents"
        
        private const val MinPurposeSize = 5
        private const val PurposePosition = 0
        private const val ProfileEvalPosition = 4
        
        private const val MinVendorSize = 77
        private const val ProfileEvalVendorPosition = 76
        
        fun isIabConsentGranted(cookieMap: Map<String, String>?): Boolean {
            // A missing map or key, a purpose string under 5 characters, or a vendor string under
            // 77 characters yields false before any character is read, which keeps the index
            // lookups in range.
            if (cookieMap == null ||
                !cookieMap.containsKey(IabParsedPurposeConsent) ||
                !cookieMap.containsKey(IabParsedVendorConsents) ||
                cookieMap[IabParsedPurposeConsent]!!.length < MinPurposeSize ||
                cookieMap[IabParsedVendorConsents]!!.length < MinVendorSize) {
                return false
            }
            
            val purposeConsent = Character.getNumericValue(cookieMap[IabParsedPurposeConsent]!![PurposePosition])
            val profileEvalConsent = Character.getNumericValue(cookieMap[IabParsedPurposeConsent]!![ProfileEvalPosition])
            
            // getNumericValue gives -1 for non-digits and 10 for 'a', so only 0 or 1 pass. The
            // bitwise AND is then nonzero only if all three are 1: purposes 10001 with vendor
            // digit 1 give true, and a 0 anywhere gives false.
            return if (purposeConsent in 0..1 && profileEvalConsent in 0..1) {
                val vendorProfileConsent = Character.getNumericValue(cookieMap[IabParsedVendorConsents]!![ProfileEvalVendorPosition])
                vendorProfileConsent in 0..1 &&
                        (vendorProfileConsent and profileEvalConsent and purposeConsent) != 0
            } else {
                false
            }
        }
    }
}
