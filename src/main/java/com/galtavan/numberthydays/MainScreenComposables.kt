package com.galtavan.numberthydays

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Shared composable lambdas used by the main screen's buttons and icons.
 */
internal object MainScreenComposables {

    /**
     * Lambda for the "OK" button.
     */
    internal val okButton: @Composable RowScope.() -> Unit = {
        Text("OK", color = Gold)
    }

    /**
     * Lambda for the "Cancel" button.
     */
    internal val cancelButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Lambda for the "SAVE & CONTINUE" button.
     */
    internal val saveButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "SAVE & CONTINUE",
            color = Color.Black,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Lambda for the gray "Cancel" button.
     */
    internal val cancelGrayButton: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color.Gray)
    }

    /**
     * Lambda for the edit icon.
     */
    internal val editIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, "Edit", tint = Gold)
    }
}
