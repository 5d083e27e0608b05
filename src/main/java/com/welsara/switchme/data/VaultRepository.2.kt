package com.welsara.switchme.data

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.Business
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.FamilyRestroom
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Savings
import androidx.compose.material.icons.rounded.Work

/**
 * A fixed, read-only list of nine entries. Its order is the declared one, with "Autres" kept last,
 * and the labels are French display text.
 */
val Categories = listOf(
    Category("Famille", Icons.Rounded.FamilyRestroom),
    Category("Perso", Icons.Rounded.Person),
    Category("Enfants", Icons.Rounded.ChildCare),
    Category("Médecin", Icons.Rounded.MedicalServices),
    Category("Travail", Icons.Rounded.Work),
    Category("Finance", Icons.Rounded.AccountBalance),
    Category("Budget", Icons.Rounded.Savings),
    Category("Société", Icons.Rounded.Business),
    Category("Autres", Icons.Rounded.Folder),
)
