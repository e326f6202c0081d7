package pt.iservices.ismedia.helpers

@Suppress("unused")
internal suspend fun MediaProcessor.processMediaIntegrityStep1() {
}
