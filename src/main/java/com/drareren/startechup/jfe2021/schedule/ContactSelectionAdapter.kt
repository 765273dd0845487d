/*
 * Shows contacts as rows with a checkbox and lets the user toggle each one by tapping its row.
 * Binding stores the row position in the row view's tag and registers the adapter itself as the
 * click handler. onClick reads that tag back, toggles the contact in the selected list, reports
 * the new count to the selection callback, and redraws every row so the checkboxes match the list.
 */
package com.drareren.startechup.jfe2021.schedule

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.drareren.startechup.jfe2021.databinding.RowRecipientSelectBinding
import com.drareren.startechup.jfe2021.repository.networking.Contact
import com.drareren.startechup.jfe2021.repository.networking.ContactListener

class ContactSelectionAdapter(private val contacts: List<Contact>) : RecyclerView.Adapter<ContactSelectionAdapter.ContactViewHolder>(), View.OnClickListener {
    /**
     * Membership is checked with contains and remove, so it relies on Contact equality; two equal
     * contacts in the list show and toggle as one.
     */
    private val selectedContacts: MutableList<Contact> = ArrayList()
    private var listener: ContactListener? = null
    /**
     * Receives the selected count after each toggle, e.g. 3 after a third unselected row is
     * tapped.
     */
    private var selectionListener: ((Int) -> Unit)? = null

    fun getSelectedContacts(): List<Contact> { return selectedContacts }
    fun setOnSelectionChangedListener(listener: (Int) -> Unit) { this.selectionListener = listener }
    override fun getItemCount(): Int { return contacts.size }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        val contact = contacts[position]
        // The tag carries the position to onClick and is rewritten on every bind, because recycled
        // row views move between positions.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(this)
        holder.binding.textViewFName.text = contact.fullName
        val selected = selectedContacts.contains(contact)
        holder.binding.checkboxSelect.isChecked = selected
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val binding = RowRecipientSelectBinding.inflate(layoutInflater, parent, false)
        return ContactViewHolder(binding)
    }

    override fun onClick(view: View) {
        if (view.tag != null) {
            val position = view.tag as Int
            val contact = contacts[position]
            val selected = selectedContacts.contains(contact)
            // A selected contact is removed and an unselected one appended, so the selected list
            // keeps tap order.
            if (selected) selectedContacts.remove(contact) else selectedContacts.add(contact)
            selectionListener?.invoke(selectedContacts.size)
            if (listener != null) {
                if (selected) listener?.onContactRemoved(contact) else listener?.onContactAdded(contact)
            }
            // Rebinds all rows, since the changed position is not tracked on its own.
            notifyDataSetChanged()
        }
    }

    inner class ContactViewHolder(val binding: RowRecipientSelectBinding) : RecyclerView.ViewHolder(binding.root)
}
