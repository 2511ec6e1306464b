package com.mivilin.transidentity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

// Card scan: the OCR lines of each camera frame, as Scanner.kt hands them to ScanAcc.feedOcr.
class ScanAccTest {
    /** A CNIB front as ML Kit gives it: labels and values in separate blocks, out of order. */
    private val front = listOf(
        OcrLine("OUEDRAOGO", 210, 203, 30), OcrLine("Nom :", 20, 200, 30),
        OcrLine("BURKINA FASO", 20, 60, 30), OcrLine("CARTE NATIONALE D'IDENTITE BURKINABE", 20, 110, 30),
        OcrLine("Prénoms :", 20, 250, 30), OcrLine("Awa Marie", 210, 248, 30),
        OcrLine("Né(e) le : 12/05/1990", 20, 300, 30), OcrLine("À : KOUDOUGOU", 420, 302, 30),
        OcrLine("Sexe : F", 20, 350, 30),
        OcrLine("Délivrée le : 03/02/2020", 20, 400, 30), OcrLine("Expire le : 02/02/2030", 20, 450, 30),
        OcrLine("B1234567", 20, 500, 30),
    )

    /** The TD1 machine-readable zone of its back (check digits 3, 3, 7 and 8). */
    private val mrz = listOf("IDBFAB1234567<3<<<<<<<<<<<<<<<", "9005123F3002027BFA<<<<<<<<<<<8", "OUEDRAOGO<<AWA<MARIE<<<<<<<<<<")
    private fun back(lines: List<String> = mrz) = lines.mapIndexed { i, t -> OcrLine(t, 30, 600 + 40 * i, 30) }

    @Test fun frontAndMrzBackFillTheRequiredFields() {
        val acc = ScanAcc()
        acc.feedOcr(front)
        // One reading of the front confirms nothing yet.
        assertEquals(RequiredFields.CIVIL, acc.missing())
        acc.feedOcr(back())
        // The MRZ locks the serial and dates, and its names second the front's.
        assertEquals(listOf("issued_at"), acc.missing())
        acc.feedOcr(front)
        assertTrue(acc.isComplete())
        val c = acc.toCnib()
        assertEquals(Cnib(lastName = "OUEDRAOGO", firstNames = "AWA MARIE", birthDate = "12/05/1990", birthPlace = "KOUDOUGOU",
            sex = "F", serial = "B1234567", issued = "03/02/2020", expires = "02/02/2030", cardType = "cnib"), c)
    }

    @Test fun mrzKeepsOnlyWhatItsCheckDigitsConfirm() {
        // OCR confusions (Z for 2, O for 0) are mended before the check digit is compared.
        val m = Mrz.parse(back(listOf("IDBFAB1Z34567<3<<<<<<<<<<<<<<<", "9OO5123F3002027BFA<<<<<<<<<<<8")).let(Layout::text))!!
        assertEquals("B1234567", m.serial)
        assertEquals("12/05/1990", m.birth)
        assertEquals("02/02/2030", m.expires)
        assertEquals("F", m.sex)
        // A wrong check digit drops the serial and the birth date, while the expiry still holds.
        val bad = Mrz.parse("IDBFAB1234567<4<<<<<<<<<<<<<<<\n9005124F3002027BFA<<<<<<<<<<<8")!!
        assertNull(bad.serial)
        assertNull(bad.birth)
        assertEquals("02/02/2030", bad.expires)
        // The front holds no MRZ line.
        assertNull(Mrz.parse(Layout.text(front)))
    }
}
