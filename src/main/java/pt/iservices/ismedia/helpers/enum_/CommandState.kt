package pt.iservices.ismedia.helpers.enum_

/**
 * Estados do Comando recebido do servidor
 */
enum class CommandState(  )
{
    /**
     * Comando pendente
     */
    PENDING,

    /**
     * Comando em execução
     */
    EXECUTING,

    /**
     * Ocorreu um erro na execução do comando
     */
    FAILED,

    /**
     * Comando foi executado com sucesso
     */
    EXECUTED,
    /**
     * UNKNOWN passes none of the checks below, so a command in this state counts as neither
     * pending, executing, failed nor executed.
     */
    UNKNOWN;

    /**
     * Verifica se o comando está pendente de execução
     */
    fun isPending(): Boolean {
        return this == PENDING
    }

    /**
     * Verifica se o comando está a ser executado
     */
    fun isExecuting(): Boolean {
        return this == EXECUTING
    }

    /**
     * Verifica se o comando está com uma falha/erro
     */
    fun isFailed(): Boolean {
        return this == FAILED
    }

    /**
     * Verifica se o comando já foi devidamente executado
     */
    val isExecuted: Boolean
        get() = this == EXECUTED
}
