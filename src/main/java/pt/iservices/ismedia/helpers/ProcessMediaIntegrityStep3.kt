package pt.iservices.ismedia.helpers

@Suppress("unused")
suspend fun MediaProcessor.processMediaIntegrityStep3() {
}
