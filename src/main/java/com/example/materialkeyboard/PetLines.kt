/*
 * Holds the fixed speech of the keyboard companion: three lists of (sound, phrase) string pairs,
 * one per pet, chosen by an Int kind through of. Callers pass a kind constant and get back that
 * pet's whole list. The object keeps no other state and offers no way to change the lists. Each
 * list has 50 entries in a fixed order, so an index taken from one call points at the same pair on
 * every later call for that kind. Sounds are not unique keys: the rabbit list repeats "Pii..." and
 * "Nhac nhac!" appears for both dog and rabbit.
 */
package com.example.materialkeyboard

/**
 * Vocabulário do companheiro de teclado. Cada pet tem 50 frases curtas.
 */
object PetLines {
    /**
     * Kinds are plain Int codes, not an enum, so of accepts any Int; 0 selects the dog lines.
     */
    const val DOG = 0
    /**
     * 1 selects the cat lines; 0 and 1 are the only values of matches by name, and everything else
     * falls through.
     */
    const val CAT = 1
    /**
     * 2 selects the rabbit lines, but rabbit is also the else branch, so any other kind, such as
     * -1 or 7, returns the same list as 2.
     */
    const val RABBIT = 2

    /**
     * Returns the stored list itself, not a new one, so repeated calls for one kind give the same
     * instance; through the List type it exposes no mutating members. In each Pair, first is the
     * short sound and second is the phrase. Example: of(CAT)[0] has first "Miau!" and second "Oi,
     * humano. Pode me servir agora."; of(5) takes the else branch and yields the rabbit list,
     * whose index 0 is "Nhac nhac!".
     */
    fun of(kind: Int): List<Pair<String, String>> = when (kind) {
        // Dog list: 50 pairs, valid indices 0 to 49; indexing with 50 or more throws
        // IndexOutOfBoundsException, so random picks should be bounded by size.
        DOG -> dog
        // Cat list, reached only when kind equals 1 exactly.
        CAT -> cat
        else -> rabbit
    }

    // Pares (som, frase).

    private val dog = listOf(
        "Au au!" to "Oi, humano! Bora brincar?",
        "Au! Au! Au!" to "Tem alguém na porta! Eu ouvi!",
        "Arf arf!" to "Será que tem petisco por aí?",
        "Auuuuu!" to "Estou cantando para a lua!",
        "Grrr..." to "Esse osso é meu, viu? Brincadeira!",
        "Rrrf!" to "Bola! Cadê a bola?!",
        "Au au au!" to "Passear! Passear! Passear!",
        "Aff aff!" to "Bom dia! Já acordei!",
        "Uuuuh..." to "Fiquei sozinho um pouquinho...",
        "Au!" to "Digita mais rápido, humano!",
        "Wof wof!" to "Eu protejo esse teclado!",
        "Hmmmf..." to "Quero colo, pode ser?",
        "Au auuu!" to "Que dia lindo para correr!",
        "Ruff!" to "Vi um esquilo! Ou foi uma folha?",
        "Aaauu-au!" to "Chegou a hora do jantar?",
        "Fff fff..." to "Estou farejando uma coisa boa.",
        "Au au, au!" to "Você voltou! Que saudade!",
        "Iiiiin..." to "Me dá um carinho, por favorzinho.",
        "Arf!" to "Pode confiar, eu sou bonzinho!",
        "Woof!" to "Falei que eu entendo inglês também.",
        "Au au rrrf!" to "Deixa eu ajudar a digitar?",
        "Auuu auuu!" to "Quem mais quer uivar comigo?",
        "Nhac nhac!" to "Estou roendo a tecla Esc. Mentira.",
        "Au-au-au-au!" to "Estou muito feliz, muito, muito!",
        "Hrrrm..." to "Estou pensando em um petisco.",
        "Arf arf arf!" to "Bora correr no parque agora!",
        "Au! Au!" to "Olha só o que eu achei!",
        "Uuuu-au!" to "Será que já é hora do passeio?",
        "Ruf ruf!" to "Cuidado! Tem um aspirador por perto!",
        "Aaau!" to "Boa noite, lua! Boa noite, estrelas!",
        "Fuff!" to "Acabei de fazer um zoom pela sala.",
        "Au au grrr!" to "Não encosta na minha tigela!",
        "Hehehe-au!" to "Me conta uma novidade, humano!",
        "Awww-au..." to "Você é a minha pessoa favorita.",
        "Au rrrf rrrf!" to "Quero brincar de cabo de guerra!",
        "Wuf!" to "Esse teclado tem cheiro de biscoito.",
        "Auuu-au-au!" to "Tem visita! Eu vou receber!",
        "Mmmrf..." to "Cinco minutinhos de soneca, pode?",
        "Au au auuu!" to "Pula, pula, pula de alegria!",
        "Rrr-au!" to "Eu sou um cão de guarda muito sério.",
        "Arf auuu!" to "Quem é um bom menino? Eu!",
        "Au!! Au!!" to "Atenção! Passou um gato lá fora!",
        "Pfff-au..." to "Estou com calor. Quero água!",
        "Auuuuuu-au!" to "Vamos ver o mundo juntos!",
        "Ruf!" to "Fique tranquilo, estou de olho em tudo.",
        "Au au, arf!" to "Eu busco, você joga. Combinado?",
        "Hummm-au..." to "Hoje eu mereço um petisco extra.",
        "Au au au au!" to "Mais uma vez! Mais uma vez!",
        "Auu..." to "Fica mais um pouquinho comigo?",
        "Woof woof!" to "Boa digitação, humano! Muito bom!",
    )

    /**
     * Cat pairs, in the same (sound, phrase) order as the other lists; index 0 is "Miau!" and the
     * last entry, index 49, is "Miau miau miau miau!". Like the others, its 50 entries follow the
     * count given in the object's doc comment.
     */
    private val cat = listOf(
        "Miau!" to "Oi, humano. Pode me servir agora.",
        "Miaaau..." to "A tigela está pela metade. Inaceitável.",
        "Prrrr..." to "Estou feliz. Não conta para ninguém.",
        "Miau miau!" to "Abre essa porta. Não, a outra.",
        "Mrrrau?" to "Cadê o meu carinho de hoje?",
        "Hissss!" to "Aquele aspirador voltou. Eu vi.",
        "Mrrp!" to "Bom dia! Ou boa madrugada, tanto faz.",
        "Miauuu!" to "Quero comida. Agora. Obrigado.",
        "Prrr prrr..." to "Pode continuar me fazendo carinho.",
        "Mew!" to "Essa caixa é minha. Chegou ontem.",
        "Miau?" to "Por que essa tecla fez barulho?",
        "Nhaaau..." to "Estou em greve até o petisco chegar.",
        "Mrrrow!" to "Derrubei o copo. Foi sem querer. Mentira.",
        "Fffft!" to "Tem uma sombra estranha ali, cuidado!",
        "Miau miau miau!" to "Tem peixe? Eu sinto cheiro de peixe!",
        "Mraow..." to "Ficar sentado em cima do teclado é meu trabalho.",
        "Prrrt?" to "Você me viu? Eu estava escondido.",
        "Miaaaauuu!" to "Quero sair! Não, quero entrar!",
        "Mrr-mrr..." to "Hoje eu vou dormir em cima de você.",
        "Mew mew!" to "Joga a bolinha, mas só uma vez.",
        "Miau-au..." to "Eu sou o chefe desta casa, sabia?",
        "Purrr..." to "Sol quentinho, melhor lugar do mundo.",
        "Meow!" to "Falei inglês de propósito, para confundir.",
        "Mrrrau-au!" to "Corri a casa toda às três da manhã!",
        "Hmmmiau..." to "Vou fingir que não ouvi você me chamar.",
        "Miau! Miau!" to "A janela! Tem passarinho na janela!",
        "Nhau!" to "Estou com fome, mas com classe.",
        "Mrrow?" to "Essa cadeira tem espaço para dois. Para mim.",
        "Prrr-miau..." to "Você é o meu humano favorito. Hoje.",
        "Tsss-miau!" to "Que susto! Foi só o meu rabo.",
        "Miaaau-miau!" to "Se eu cabe, eu sento. Regra da física.",
        "Mrrp mrrp!" to "Acordei com disposição para travessuras.",
        "Mewww..." to "Meu pelo está lindo hoje, não está?",
        "Miau miau?" to "Quem apagou a luz do sol?",
        "Prrrrrr!" to "Ronronar é minha língua do amor.",
        "Hrrr-miau..." to "Estou de olho em você. Com carinho.",
        "Miauuuu-au!" to "Abriu a lata? Eu estou ouvindo daqui!",
        "Nhec nhec!" to "Estou amassando pãozinho no seu colo.",
        "Mraaau!" to "Eu avisei que ia derrubar. Derrubei.",
        "Miau, miau." to "Vem cá, mas só um pouquinho.",
        "Mrrr-ow..." to "O dia está calmo. Vou observar.",
        "Meeeow!" to "Seu teclado tem um bom calor. Vou ficar.",
        "Pfft-miau!" to "Eu não caí. Eu desci com estilo.",
        "Mrrrp?" to "Já é hora do jantar ou do lanchinho?",
        "Miauuuu..." to "A noite é minha. Boa caça!",
        "Prrr-prr-prr!" to "Pode me fazer cafuné na cabeça.",
        "Mew-miau!" to "Eu sou pequeno, mas muito feroz.",
        "Miau!!" to "Pare tudo! Tem um laser vermelho!",
        "Purrrr-mrr..." to "Vou tirar uma sonequinha. De novo.",
        "Miau miau miau miau!" to "Obrigado por digitar! Continue, humano.",
    )

    /**
     * Rabbit pairs, returned both for RABBIT and for every kind that is neither DOG nor CAT. The
     * sound "Pii..." occurs twice here with different phrases, at indices 9 and 42, so a search by
     * sound that stops at the first match always lands on index 9 and never reaches the second
     * phrase.
     */
    private val rabbit = listOf(
        "Nhac nhac!" to "Estou mastigando uma cenoura gigante!",
        "Tum tum!" to "Bati a patinha! Isso é um aviso fofo.",
        "Pi pi!" to "Oi, humano! Fiquei feliz de te ver!",
        "Hmm hmm..." to "Estou fazendo barulhinho de alegria.",
        "Fff fff!" to "Estou cheirando algo gostoso. É alface?",
        "Nhoc nhoc!" to "Mais uma folhinha, por favor!",
        "Pof!" to "Pulei de felicidade! Viu que alto?",
        "Tum! Tum!" to "Atenção! Acho que ouvi um barulho!",
        "Nhaaac..." to "Essa cenoura tá crocante demais.",
        "Pii..." to "Quero um carinho na orelha, pode?",
        "Frrr frrr!" to "Estou girando de alegria no chão!",
        "Hmpf!" to "Não gostei de ficar sem feno hoje.",
        "Nhec nhec nhec!" to "Roer, roer, roer. É o meu passatempo.",
        "Fiu fiu!" to "Pulei três vezes. Faltou aplauso!",
        "Tuc tuc!" to "Toc toc! Tem cenoura em casa?",
        "Pipi-pi!" to "Vou fazer um binky! Olha só!",
        "Mmmm-nhac!" to "Acabei de achar um trevo escondido.",
        "Pfff..." to "Estou cansado. Vou deitar de barriguinha.",
        "Nhac!" to "Provei um pedacinho. Está ótimo!",
        "Tum-tum-tum!" to "Corre! Corre! Corre! Mentira, é brincadeira.",
        "Hmm-pi..." to "Estou muito calminho, só de olhar.",
        "Fru fru!" to "Minhas orelhas ouvem tudo, sabia?",
        "Pooof!" to "Sumi! Apareci! Que mágica, hein?",
        "Nhoc!" to "Esse pedacinho de maçã é meu!",
        "Pii pii!" to "Chegou a hora do lanchinho?",
        "Hmm-hmm-hmm..." to "Estou dando voltinhas em torno de você.",
        "Frrr..." to "Meu nariz está mexendo muito rápido.",
        "Tum!" to "Isso aqui é um lugar sério, viu?",
        "Nhac nhac nhac!" to "Fome é igual a mais cenoura!",
        "Pi!" to "Oi! Você viu minha cauda de algodão?",
        "Fff-pi..." to "Vi uma sombra. Era só a minha.",
        "Hmpf-hmpf!" to "Calma, eu estou só pensando em feno.",
        "Pfiu!" to "Pulei por cima da almofada. De novo!",
        "Nhoc nhoc nhoc!" to "Quer dividir um pedacinho de couve?",
        "Pii-pii-pii!" to "Estou tão feliz que não consigo parar!",
        "Tuc-tuc-tuc!" to "Quem bateu na porta da toca?",
        "Mmmh..." to "Humm, a grama hoje está perfeita.",
        "Fuff fuff!" to "Mexi o narizinho: significa que estou curioso.",
        "Pi-pof!" to "Pulo, giro e... pronto, dancei!",
        "Nhac-nhoc..." to "Estou fazendo um lanchinho elegante.",
        "Hmm-fff!" to "Deixa eu cheirar o seu dedo? Cheira bem.",
        "Tum tum tum!" to "Precisa de mais espaço aqui, humano!",
        "Pii..." to "Fica aqui comigo mais um pouquinho?",
        "Frrr-pi!" to "Meus bigodes estão arrepiados de alegria.",
        "Pfff-nhac!" to "Cenoura é a melhor invenção de todas.",
        "Fiuuu!" to "Fui tão rápido que nem eu vi!",
        "Hmm!" to "Esse teclado tem um cheirinho bom.",
        "Pofff..." to "Vou tirar uma sonequinha de olhos abertos.",
        "Tuc!" to "Estou protegendo a toca com muita coragem.",
        "Pi pi pi pi!" to "Digitar rápido é tão divertido de ver!",
    )
}
