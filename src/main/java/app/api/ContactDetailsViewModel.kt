/*
 * Declares an empty lifecycle ViewModel with no state or behavior of its own.
 */
package app.api

import androidx.lifecycle.ViewModel

class ContactDetailsViewModel :ViewModel() {
}
