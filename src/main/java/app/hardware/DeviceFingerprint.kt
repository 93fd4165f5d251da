package app.hardware

import java.util.Locale
import oshi.SystemInfo

/**
 * String.hashCode is fixed by the Java spec, so equal inputs give equal fingerprints on any JVM,
 * though distinct inputs can collide.
 */
object DeviceFingerprint {
    // ===========================================
    // VARIABEL KONFIGURASI
    // ===========================================

    // Daftar UUID placeholder yang akan diganti menjadi "unknown".
    @JvmField
    val placeholderUuids = listOf(
        "03000200-0400-0500-0006-000700080009",
        "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF",
        "00000000-0000-0000-0000-000000000000"
    )

    /**
     * Membuat string fingerprint dari komponen hardware perangkat.
     * Komponen yang digunakan:
     * 1. Manufaktur sistem operasi.
     * 2. Nomor seri perangkat.
     * 3. UUID hardware (perangkat) - dengan penanganan placeholder.
     * 4. Identifier prosesor.
     * 5. Jumlah prosesor logis.
     *
     * Hasil fingerprint yang direturn adalah kombinasi dari 4 bagian hash di atas
     * dan jumlah prosesor logis, yang dipisahkan oleh karakter '-'.
     *
     * @return String fingerprint perangkat.
     */
    fun fingerprint(): String {
        val si = SystemInfo()
        val os = si.operatingSystem
        val hal = si.hardware
        val cpu = hal.processor
        val cs = hal.computerSystem

        // 1. Ambil info hardware kritis
        val manufacturer = os.manufacturer
        val serialNumber = cs.serialNumber
        // Uppercasing lets lowercase placeholders match too; every matching machine then gets the
        // same uuid part.
        var hardwareUuid = cs.hardwareUUID // Ambil sebagai 'var' karena bisa diubah

        // Membersihkan nilai UUID jika merupakan placeholder.
        if (placeholderUuids.contains(hardwareUuid!!.uppercase())) {
            hardwareUuid = "unknown"
        }

        val cpuId = cpu.processorIdentifier.identifier
        // The core count is appended in decimal, unhashed.
        val cores = cpu.logicalProcessorCount

        // 2. Hasil Hashing per Komponen
        // Menggunakan String.format untuk menampilkan hash integer sebagai 8 digit hex
        val manuFp = String.format(Locale.ROOT, "%08x", manufacturer.hashCode())
        // %08x prints the 32-bit hash as unsigned two's complement, so each part is exactly 8 hex
        // digits, e.g. -1 gives ffffffff.
        val serialFp = String.format(Locale.ROOT, "%08x", serialNumber.hashCode())
        val uuidFp = String.format(Locale.ROOT, "%08x", hardwareUuid.hashCode())
        val cpuFp = String.format(Locale.ROOT, "%08x", cpuId.hashCode())

        // 3. Gabungkan semua bagian fingerprint
        return "$manuFp-$serialFp-$uuidFp-$cpuFp-$cores"
    }
}
