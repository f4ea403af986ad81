package pt.alverix.etprice

interface OnItemClicked {
    /**
     * objet may be null; implementers cast it to their expected item type.
     */
    fun onItemClick(position: Int, objet: Any?)
}
