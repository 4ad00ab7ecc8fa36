package com.zaltazo.iplaykiosk

// Default content-type selector for lazy list items: always null.
private object ItemKeyNull : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, whatever it holds.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
