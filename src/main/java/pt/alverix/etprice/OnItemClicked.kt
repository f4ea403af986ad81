package pt.alverix.etprice

interface OnItemClicked {
    /**
     * obj may be null; implementers cast it to their expected item type.
     */
    fun onItemClick(position: Int, obj: Any?)
}
