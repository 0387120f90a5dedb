/*
 * Produces keyboard word suggestions in three forms: completions for a typed prefix,
 * autocorrection of a finished word, and next-word guesses after a word. Each language has a
 * built-in word list, and setLanguage installs it at once as dict plus three derived lookups
 * (normDict, dictSet, normMap). A background thread may then merge in an open dictionary loaded or
 * downloaded for that language. correct and complete read whichever dictionary is current,
 * together with the user's offered words and the per-language shortcut tables, and pass each
 * result through matchCase to restore the typed capitalization. learn keeps usage counts of
 * out-of-dictionary words in memory and in SharedPreferences.
 */
package com.example.materialkeyboard

import android.content.Context
import java.text.Normalizer
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.min

/**
 * Sugestões — dicionários embutidos por idioma + aprendizado persistente.
 *
 * - Palavras digitadas pelo usuário entram no mapa aprendido
 *   (ConcurrentHashMap) e persistem em SharedPreferences; as oferecidas vêm do
 *   dicionário do usuário (UserDictionaryHelper), a partir de dois usos.
 * - Correção: só roda em palavras fora do dicionário.
 * - Próxima palavra: bigramas curados (não aprendidos).
 */
class Suggestions(ctx: Context) {

    /**
     * The application context, so that this instance and the loader threads started by setLanguage
     * do not hold on to the context passed in.
     */
    private val appCtx = ctx.applicationContext
    /**
     * A private preferences file with one Int entry per learned word, keyed by the lowercased
     * word. learn writes it and init reads it back.
     */
    private val sp = appCtx.getSharedPreferences("learned_words", Context.MODE_PRIVATE)
    /**
     * An in-memory copy of those counts. It is a concurrent map, so reads and writes from
     * different threads need no extra lock, and learn keeps it at no more than 500 entries.
     */
    private val learned = ConcurrentHashMap<String, Int>()
    /**
     * The learned words as offered: UserDictionaryHelper's store (the one the dictionary page edits,
     * from two uses on), which the keyboard learns into.
     */
    private val offered: Map<String, Int> get() = UserDictionaryHelper.getOfferedWords(appCtx)

    /**
     * Runs before the vocabulary fields below are initialized, which works because it only touches
     * sp and learned, both declared above it.
     */
    init {
        // Recupera as palavras aprendidas; ignora valores que não sejam contagens.
        try {
            // If reading the preferences throws, the exception is swallowed and construction
            // continues with whatever was copied so far.
            for ((k, v) in sp.all) if (v is Int) learned[k] = v
        } catch (e: Exception) {}
    }

    /** Vocabulário PT-BR base, embutido. */
    private val pt =
        ("de a o que e do da em um para é com não uma os no se na por mais as dos como " +
         "mas foi ao ele das tem à seu sua ou ser quando muito há nos já está eu também " +
         "só pelo pela até isso ela entre era depois sem mesmo aos ter seus quem nas me " +
         "esse eles estão você tinha foram essa num nem suas meu às minha têm numa pelos " +
         "elas havia seja qual será nós tenho lhe deles essas esses pelas este fosse dele " +
         "tu te vocês vos lhes meus minhas teu tua teus tuas nosso nossa nossos nossas " +
         "dela delas esta estes estas aquele aquela aqueles aquelas isto aquilo olá oi " +
         "tudo bem obrigado obrigada por favor desculpa tchau amanhã hoje ontem agora " +
         "depois antes aqui ali onde quando porque então vamos vou vai fazer fazendo " +
         "feito casa trabalho amigo amiga família tempo dia noite tarde manhã semana mês " +
         "ano vida coisa pessoa gente lugar mundo parte forma caso ponto água comida " +
         "carro telefone mensagem ligar falar dizer saber querer poder dever precisar " +
         "ficar chegar passar deixar parecer começar acabar pensar encontrar sentir " +
         "pedir esperar conseguir trazer levar comprar vender abrir fechar ouvir ver " +
         "olhar gostar amar viver morrer sempre nunca talvez também ainda outra outro " +
         "outras outros grande pequeno novo velho bom boa melhor pior primeiro último " +
         "verdade certo claro sim aqui lá cada todo toda todos todas nada tudo alguém " +
         "ninguém algum alguma qualquer jogo música filme livro cidade país escola hora " +
         "minuto segundo preciso podemos estou estamos estava estavam tenho temos tinha " +
         "fazer disse falou parabéns beleza blz valeu legal combinado fechado")
        .split(" ").filter { it.isNotEmpty() }

    /**
     * English base list. setLanguage uses it alone for "en", without merging it with any other
     * list.
     */
    private val en =
        ("the be to of and a in that have i it for not on with he as you do at this but " +
         "his by from they we say her she or an will my one all would there their what " +
         "so up out if about who get which go me when make can like time no just him " +
         "know take people into year your good some could them see other than then now " +
         "look only come its over think also back after use two how our work first well " +
         "way even new want because any these give day most us hello hi thanks thank " +
         "please sorry good morning night today tomorrow yesterday friend family house " +
         "phone message call talk need love life world right left home school great little " +
         "large").split(" ").filter { it.isNotEmpty() }

    /**
     * Vocabulário PT expandido: verbos conjugados, pronomes, cumprimentos, advérbios,
     * preposições, substantivos do dia a dia, adjetivos, dias e meses. Duplicatas são
     * removidas na montagem do dicionário.
     */
    private val ptExtra =
        ("sobre ainda aqui nosso nossa precisa preciso quero queria posso podia pode " +
         "sabe sabia vejo veja vamos venha vem vim fui foi fomos fiz fez fazem faço " +
         "digo disse diga falar fala falei tenho tinha tive teve temos têm terá seria " +
         "seríamos estou estava estive esteve estamos estão estaria haver haja houve " +
         "houver pessoas coisas tempo vezes vez dias noites horas minutos segundos " +
         "anos meses semanas hoje cedo logo breve rápido devagar sempre jamais nunca " +
         "algo alguns algumas outros outras mesmo mesma tanto tanta tantos tantas " +
         "pouco pouca poucos poucas muita muitos muitas todo toda demais apenas somente " +
         "também ainda já agora enquanto durante depois antes contra entre sobre sob " +
         "desde até para pela pelo pelas pelos perto longe dentro fora acima abaixo " +
         "frente atrás lado meio fim começo início final exemplo problema questão " +
         "resposta pergunta ideia informação número nome história trabalho empresa " +
         "projeto reunião aula prova estudo curso professor professora aluno aluna " +
         "médico médica hospital remédio saúde dinheiro preço valor pagamento conta " +
         "banco cartão compra loja mercado padaria restaurante almoço jantar café " +
         "lanche fome sede sono cansado cansada feliz triste bravo brava calma calmo " +
         "animado animada pronto pronta ocupado ocupada livre aberto fechada celular " +
         "internet aplicativo mensagem ligação chamada vídeo foto imagem arquivo email " +
         "senha usuário conta site página link rede wifi bateria carregador computador " +
         "notebook teclado tela mãe pai filho filha irmão irmã tio tia avô avó primo " +
         "prima marido esposa namorado namorada amigos amigas vizinho colega chefe cliente " +
         "segunda terça quarta quinta sexta sábado domingo janeiro fevereiro março abril " +
         "maio junho julho agosto setembro outubro novembro dezembro obrigadão saudade " +
         "saudades abraço beijo beijos carinho cuidado atenção desculpe perdão parabéns " +
         "feliz natal aniversário viagem passeio festa domingo praia sol chuva calor frio " +
         "acho achei acha achar entendi entendo entende entender lembro lembrar esqueci " +
         "esquecer perdi perder ganhei ganhar mandei mandar manda enviar enviei recebi " +
         "receber responder respondi chamar chamei esperando esperei encontrei sair saí " +
         "saiu entrar entrei voltar voltei chegou cheguei partir parti")
        .split(" ").map { it.trim() }.filter { it.isNotEmpty() }

    /** Atalhos de conversa/SMS BR: sigla → palavra-alvo. */
    private val shortcuts = mapOf(
        "q" to "que", "n" to "não", "nn" to "não", "ñ" to "não",
        "vc" to "você", "vcs" to "vocês", "tb" to "também", "tbm" to "também",
        "tmb" to "também", "pq" to "porque", "porq" to "porque", "oq" to "o que",
        "ow" to "o que", "bbm" to "bem", "bm" to "bem", "bn" to "bem",
        "blz" to "beleza", "blza" to "beleza", "vlw" to "valeu", "vlww" to "valeu",
        "flw" to "falou", "falow" to "falou", "obg" to "obrigado", "obgd" to "obrigado",
        "obgda" to "obrigada", "td" to "tudo", "tdo" to "tudo", "tds" to "todos",
        "nd" to "nada", "mt" to "muito", "mto" to "muito", "mta" to "muita",
        "mts" to "muitos", "msm" to "mesmo", "hj" to "hoje", "amh" to "amanhã",
        "amnh" to "amanhã", "cmg" to "comigo", "ctg" to "contigo", "dps" to "depois",
        "fds" to "fim de semana", "pfv" to "por favor", "pf" to "por favor",
        "pfvr" to "por favor", "sdd" to "saudade", "sdds" to "saudades", "sla" to "sei lá",
        "ent" to "então", "entt" to "então", "eh" to "é", "ta" to "tá",
        "to" to "tô", "tou" to "tô", "ngm" to "ninguém", "algm" to "alguém",
        "qnd" to "quando", "qdo" to "quando", "qnt" to "quanto", "qto" to "quanto",
        "qm" to "quem", "ms" to "mas", "mnh" to "minha", "vdd" to "verdade",
        "mds" to "meu Deus", "ctz" to "certeza", "cmo" to "como", "cm" to "com",
        "hrs" to "horas", "dnv" to "de novo", "agr" to "agora", "agra" to "agora",
        "aq" to "aqui", "vo" to "vou", "vms" to "vamos", "tmj" to "tamo junto",
        "bjs" to "beijos", "bjo" to "beijo", "qria" to "queria", "qro" to "quero",
        "qer" to "quer", "msg" to "mensagem", "fzr" to "fazer", "pdc" to "pode crer",
        "vlh" to "velho", "mlr" to "mulher", "mlk" to "moleque", "tlgd" to "sabe como é",
        "tipw" to "tipo", "dms" to "demais", "dmr" to "demais", "blzz" to "beleza",
        "sdc" to "saudade", "nunk" to "nunca", "sepa" to "talvez", "inclsv" to "inclusive",
        "obs" to "observação"
    )

    /**
     * Shortcut keys are all lowercase, so callers pass low(w). Only "pt" and "es" have tables, and
     * every other language gets null. Values may contain several words: "fds" gives "fim de
     * semana", so a correction can be a phrase.
     */
    private fun shortcutFor(w: String) = when (lang) {
        "pt" -> shortcuts[w]
        "es" -> shortcutsEs[w]
        else -> null
    }

    /** Vocabulário extra: gírias, verbos conjugados e palavras do dia a dia. Entradas
     *  com espaço não separável (locuções) são descartadas. */
    private val ptExtra2 =
        ("pessoal galera cara mano amigo parceiro tranquilo tranquila suave certeza " +
         "claro exatamente realmente totalmente completamente chegando saindo indo " +
         "vindo voltando fazendo falando dizendo pensando vendo olhando comendo " +
         "bebendo dormindo acordando trabalhando estudando jogando assistindo " +
         "quero queria queremos querem posso podemos podem preciso precisamos " +
         "precisam vou vamos vão iria iremos fui fomos foram seria sejam estaria " +
         "estariam tenho temos tem têm tinha tínhamos tinham terei teremos teriam " +
         "fiz fizemos fizeram faço fazemos fazem farei faremos faria diria disse " +
         "dissemos disseram gosto gostei gostou gostamos adoro adorei amo amei " +
         "odeio detesto prefiro lembro lembrei esqueci acho achei acredito sei " +
         "soube conheço conheci entendo entendi ontem hoje amanhã agora depois " +
         "antes cedo tarde noite madrugada semana mês ano sempre nunca jamais " +
         "talvez quase apenas somente também ainda já logo porque porquê porém " +
         "contudo portanto então assim aliás inclusive exceto conforme enquanto " +
         "embora quando onde aonde como quanto quantos quantas qual quais alguém " +
         "ninguém algo nada tudo todo todos cada outro outra mesmo mesma próprio " +
         "própria diferente igual maior menor melhor pior mais menos muito pouco " +
         "bem mal bom boa ruim lindo linda feio feia grande pequeno novo nova " +
         "velho velha alto alta baixo baixa fácil difícil rápido lento forte " +
         "fraco cheio vazio casa quarto sala cozinha banheiro rua avenida bairro " +
         "prédio apartamento escritório escola faculdade igreja praça shopping " +
         "mercado farmácia padaria posto carro moto ônibus metrô trem avião barco " +
         "bicicleta táxi uber motorista passagem viagem hotel aeroporto estrada " +
         "trânsito comida bebida água suco refrigerante cerveja vinho pão arroz " +
         "feijão carne frango peixe ovo leite queijo fruta salada doce chocolate " +
         "pizza hambúrguer roupa camisa calça sapato tênis bolsa óculos relógio " +
         "anel colar boné cabeça rosto olho nariz boca orelha mão braço perna pé " +
         "coração corpo cabelo barriga costas dente desculpa desculpe licença " +
         "perdão com\u00A0licença pode\u00A0ser claro\u00A0que sim não talvez ok beleza fechado " +
         "combinado valeu tmj partiu bora")
        .split(" ").map { it.trim() }.filter { it.isNotEmpty() && '\u00A0' !in it }

    /** Vocabulário RUSSO (cirílico). */
    private val ru =
        ("я ты он она оно мы вы они это этот эта эти тот та те мой моя моё мои твой твоя " +
         "твоё твои наш наша наше наши ваш ваша ваше ваши его её их себя кто что какой " +
         "какая какое какие чей где куда откуда когда почему зачем как сколько и в не на " +
         "с к но а по из у о за от до для при про без над под перед между через после " +
         "около вместо кроме если чтобы потому хотя пока либо тоже также даже уже ещё " +
         "только именно просто почти совсем вообще опять снова вместе быть был была было " +
         "были будет буду будем есть нет да нету можно нельзя надо нужно должен должна " +
         "должны привет здравствуйте здравствуй пока спасибо пожалуйста извините извини " +
         "прости хорошо плохо отлично конечно ладно окей согласен согласна понятно ясно " +
         "понимаю понял поняла знаю знаешь знаем думаю думаешь говорю говоришь сказал " +
         "сказала скажи сделать делаю делаешь делаем хочу хочешь хотим хотят могу можешь " +
         "можем могут умею умеешь работа работать работаю работаешь дом домой семья друг " +
         "друзья подруга любовь любить люблю любишь жизнь время день ночь утро вечер " +
         "сегодня завтра вчера сейчас потом всегда никогда иногда очень много мало больше " +
         "меньше самый лучший хороший плохой новый старый большой маленький быстро " +
         "медленно рано поздно здесь там туда сюда один одна одно два две три четыре " +
         "пять шесть семь восемь девять десять сто тысяча миллион первый второй третий " +
         "последний следующий другой каждый любой весь целый деньги магазин город страна " +
         "мир вода еда хлеб молоко чай кофе сахар мясо рыба овощи фрукты суп картошка " +
         "яблоко машина автобус метро поезд самолёт телефон компьютер интернет сообщение " +
         "письмо звонок книга фильм музыка игра фото видео школа университет урок студент " +
         "студентка учитель врач больница болезнь здоровье голова рука нога глаз лицо " +
         "сердце спина живот зуб слово вопрос ответ проблема решение идея мысль правда " +
         "ложь история случай место часть конец начало причина смысл пример результат " +
         "понедельник вторник среда четверг пятница суббота воскресенье январь февраль " +
         "март апрель май июнь июль август сентябрь октябрь ноябрь декабрь добрый доброе " +
         "утро ночи свидания увидимся встреча встретимся приходи приходите иди идите " +
         "пойдём давай давайте позвони напиши скажи подожди смотри слушай помоги помощь " +
         "счастье радость грусть улыбка смех красивый красивая милый милая дорогой дорогая " +
         "прекрасно замечательно ужасно страшно весело скучно интересно люди человек " +
         "мужчина женщина ребёнок дети мама папа брат сестра муж жена сын дочь бабушка " +
         "дедушка дела делаешь делает идёт иду идёшь пришёл пришла приду буду будешь " +
         "был уехал вернусь вернулся жду ждать ждёшь позже скоро сразу видел видела вижу " +
         "смотрю слышу слышал читаю читать писать пишу пишешь звонить звоню купить " +
         "покупаю продать открыть закрыть начать закончить помнить забыл забыла рад рада " +
         "благодарю обожаю ненавижу устал устала голоден голодна занят занята свободен " +
         "свободна готов готова дома")
        .split(" ").filter { it.isNotEmpty() }

    /** Próxima palavra RUSSA — bigramas curados. */
    private val nextRu = mapOf(
        "я" to listOf("не", "хочу", "думаю"), "как" to listOf("дела", "ты", "это"),
        "что" to listOf("ты", "это", "то"), "не" to listOf("знаю", "могу", "хочу"),
        "спасибо" to listOf("большое", "тебе", "за"), "доброе" to listOf("утро"),
        "добрый" to listOf("день", "вечер"), "до" to listOf("свидания", "завтра", "встречи"),
        "спокойной" to listOf("ночи"), "привет" to listOf("как", "что", "друг"),
        "очень" to listOf("хорошо", "рад", "много"), "ты" to listOf("где", "как", "можешь"),
        "мне" to listOf("нужно", "кажется", "надо"), "на" to listOf("работе", "улице", "самом"),
        "в" to listOf("городе", "доме", "школе"), "это" to listOf("очень", "не", "было"),
        "сегодня" to listOf("вечером", "я", "мы"), "давай" to listOf("встретимся", "поговорим", "пойдём")
    )

    /** Próxima palavra PT — bigramas curados. */
    private val nextPt = mapOf(
        "eu" to listOf("vou", "estou", "tenho"), "você" to listOf("está", "pode", "quer"),
        "bom" to listOf("dia", "trabalho", "lugar"), "boa" to listOf("noite", "tarde", "sorte"),
        "muito" to listOf("obrigado", "bom", "bem"), "por" to listOf("favor", "que", "isso"),
        "tudo" to listOf("bem", "certo", "isso"), "não" to listOf("sei", "vou", "tem"),
        "o" to listOf("que", "melhor", "dia"), "a" to listOf("gente", "vida", "casa"),
        "de" to listOf("novo", "nada", "manhã"), "em" to listOf("casa", "breve", "frente"),
        "que" to listOf("bom", "horas", "legal"), "vou" to listOf("ligar", "ver", "tentar"),
        "obrigado" to listOf("pela", "por", "mesmo"), "até" to listOf("amanhã", "logo", "mais"),
        "como" to listOf("vai", "você", "está"), "estou" to listOf("indo", "chegando", "com")
    )

    /** Próxima palavra EN — bigramas curados. */
    private val nextEn = mapOf(
        "i" to listOf("am", "will", "have"), "you" to listOf("are", "can", "have"),
        "thank" to listOf("you", "god", "goodness"), "good" to listOf("morning", "night", "luck"),
        "see" to listOf("you", "the", "what"), "how" to listOf("are", "is", "about"),
        "what" to listOf("is", "are", "do"), "the" to listOf("same", "best", "first"),
        "do" to listOf("you", "not", "it"), "to" to listOf("be", "do", "the")
    )

    /**
     * Spanish base list for "es". Space-separated phrases such as "lo siento" become two separate
     * words after the split.
     */
    private val es =
        ("de la que el en y a los se del las un por con no una su para es al lo como más " +
         "pero sus le ya o fue este ha sí porque esta son entre está cuando muy sin sobre " +
         "también me hasta hay donde han quien están estado desde todo nos durante todos " +
         "uno les ni contra otros fueron ese eso había ante ellos esto antes algunos qué " +
         "unos yo otro otras otra él tanto esa estos mucho quienes nada muchos cual sea " +
         "poco ella estar haber estas estaba estamos algunas algo nosotros mi mis tú te " +
         "ti tu tus ellas nosotras vosotros os mío mía tuyo tuya suyo suya nuestro nuestra " +
         "nuestros nuestras vuestro vuestra hola buenos buenas días tardes noches gracias " +
         "muchas favor perdón perdona disculpa lo siento adiós luego mañana hoy ayer ahora " +
         "después aquí allí allá dónde cuándo cómo cuánto cuántos cuál quién quiero quería " +
         "queremos quieres quiere puedo puedes puede podemos tengo tienes tiene tenemos voy " +
         "vas va vamos vienes vengo viene venimos hacer hago haces hace hacemos digo dices " +
         "dice decir dime dijo sé sabes sabe saber veo ves vemos ver doy das da damos " +
         "necesito necesitas necesita necesitamos estoy estás estamos soy eres somos tenía " +
         "había fui fuiste fuimos trabajo casa familia amigo amiga amigos amigas madre " +
         "padre hijo hija hermano hermana tío tía abuelo abuela novio novia esposo esposa " +
         "niño niña hombre mujer persona gente tiempo año años mes semana día noche tarde " +
         "hora minuto momento vez veces cosa cosas vida mundo país ciudad calle escuela " +
         "colegio universidad oficina empresa proyecto reunión clase examen estudio curso " +
         "profesor profesora jefe cliente compañero vecino teléfono móvil celular internet " +
         "aplicación mensaje llamada vídeo foto imagen archivo correo contraseña usuario " +
         "cuenta página enlace red batería cargador ordenador computadora pantalla teclado " +
         "comida bebida agua café té cerveza vino pan arroz carne pollo pescado huevo leche " +
         "queso fruta ensalada postre chocolate pizza hamburguesa desayuno almuerzo cena " +
         "restaurante bueno buena malo mala mejor peor grande pequeño pequeña nuevo nueva " +
         "viejo vieja alto alta bajo baja fácil difícil rápido lento feliz triste cansado " +
         "cansada contento contenta enfermo ocupado ocupada listo lista claro cierto " +
         "verdad mentira bonito bonita hermoso hermosa siempre nunca jamás quizás quizá " +
         "casi apenas solo sola solamente además incluso aunque mientras entonces así aún " +
         "todavía pronto temprano mucho muchas demasiado bastante lunes martes miércoles " +
         "jueves viernes sábado domingo enero febrero marzo abril mayo junio julio agosto " +
         "septiembre octubre noviembre diciembre cumpleaños navidad felicidades enhorabuena " +
         "bienvenido bienvenida encantado encantada igualmente vale acuerdo perfecto genial " +
         "estupendo regular nada problema pregunta respuesta idea información número nombre " +
         "historia viaje fiesta playa carro coche autobús metro tren avión aeropuerto hotel " +
         "dinero banco tienda mercado precio pagar comprar vender necesidad ayuda ayudar " +
         "gustar gusta encanta amor cariño abrazo beso besos saludos extraño extrañar " +
         "pienso creo entiendo entendí recuerdo olvidé llamar llamo llamas llama escribir " +
         "escribo enviar envié recibí esperar espero espera salir salgo sale llegar llego " +
         "llega volver vuelvo vuelve")
        .split(" ").filter { it.isNotEmpty() }

    /** Palavras ÁRABES (script árabe) — base de uso comum. */
    private val ar =
        ("في من على إلى أن هذا هذه ذلك تلك التي الذي كان ما لا لم لن قد هو هي هم هن أنا أنت أنتِ " +
         "نحن أنتم هناك هنا مع عن كل بعد قبل بين حتى عند ثم أو و لكن إذا كيف لماذا متى " +
         "أين ماذا هل نعم شكرا شكراً جزيلا عفوا مرحبا أهلا سلام السلام عليكم وعليكم ورحمة " +
         "الله وبركاته صباح مساء الخير النور تصبح خير السلامة إن شاء ما الحمد لله بسم " +
         "فضلك سمحت آسف أسف معذرة تفضل أرجو أريد أحب أعرف أقول أذهب أعمل أكتب أقرأ " +
         "أرى أسمع أفهم أفكر أحتاج أستطيع يمكن يجب ممكن لازم اليوم غدا أمس الآن قليل " +
         "دائما أبدا ربما جدا كثير كبير صغير جديد قديم جميل سيء جيد حسن سعيد حزين متعب " +
         "مشغول جاهز صحيح خطأ حقيقة بيت منزل عائلة أب أم ابن بنت أخ أخت صديق صديقة زوج " +
         "زوجة طفل رجل امرأة شخص ناس وقت سنة شهر أسبوع يوم ليلة ساعة دقيقة مرة شيء حياة " +
         "عالم بلد مدينة شارع مدرسة جامعة مكتب شركة مشروع اجتماع درس امتحان دراسة معلم " +
         "طالب هاتف جوال انترنت تطبيق رسالة مكالمة فيديو صورة ملف بريد كلمة المرور حساب " +
         "صفحة رابط شبكة بطارية شاحن حاسوب طعام شراب ماء قهوة شاي خبز أرز لحم دجاج سمك " +
         "بيض حليب جبن فاكهة حلوى السبت الأحد الاثنين الثلاثاء الأربعاء الخميس الجمعة " +
         "يناير فبراير مارس أبريل مايو يونيو يوليو أغسطس سبتمبر أكتوبر نوفمبر ديسمبر كل " +
         "عام وأنتم بخير مبروك عيد مبارك رمضان كريم")
        .split(" ").filter { it.isNotEmpty() }

    /** Próxima palavra ES — bigramas curados. */
    private val nextEs = mapOf(
        "buenos" to listOf("días", "amigos"), "buenas" to listOf("noches", "tardes", "días"),
        "muchas" to listOf("gracias", "felicidades"), "por" to listOf("favor", "qué", "fin"),
        "de" to listOf("nada", "nuevo", "acuerdo"), "hasta" to listOf("luego", "mañana", "pronto"),
        "yo" to listOf("quiero", "tengo", "no"), "no" to listOf("sé", "puedo", "tengo"),
        "cómo" to listOf("estás", "está", "te"), "qué" to listOf("tal", "hora", "haces"),
        "te" to listOf("quiero", "llamo", "veo"), "me" to listOf("gusta", "llamo", "voy"),
        "lo" to listOf("siento", "que", "sé"), "gracias" to listOf("por", "a", "de"),
        "hola" to listOf("cómo", "qué", "buenas"), "estoy" to listOf("en", "bien", "aquí"),
        "voy" to listOf("a", "al", "con"), "muy" to listOf("bien", "bueno", "gracias"),
        "un" to listOf("poco", "momento", "día"), "feliz" to listOf("cumpleaños", "navidad", "día"),
        "nos" to listOf("vemos", "vamos", "llamamos"), "que" to listOf("tal", "te", "me"),
        "en" to listOf("casa", "la", "el"), "el" to listOf("día", "de", "que")
    )

    /**
     * Arabic bigrams for next. Lookup there uses the lowercased text, not norm, so a key matches
     * only when the previous word equals it character for character.
     */
    private val nextAr = mapOf(
        "السلام" to listOf("عليكم"),
        "صباح" to listOf("الخير", "النور"), "مساء" to listOf("الخير", "النور"),
        "كيف" to listOf("حالك", "الحال", "أنت"), "شكرا" to listOf("لك", "جزيلا", "على"),
        "إن" to listOf("شاء"), "ما" to listOf("شاء", "هذا", "اسمك"),
        "لا" to listOf("بأس", "أعرف", "أدري"), "أنا" to listOf("بخير", "أريد", "أحب"),
        "مع" to listOf("السلامة", "السلام"), "من" to listOf("فضلك", "أين", "هو"),
        "في" to listOf("البيت", "العمل", "الصباح"), "هل" to listOf("يمكنك", "أنت", "تريد"),
        "إلى" to listOf("اللقاء", "اليوم"), "كل" to listOf("عام", "يوم", "شيء"),
        "الحمد" to listOf("لله"), "جزاك" to listOf("الله"),
        "أريد" to listOf("أن", "شيئا", "ماء"), "أين" to listOf("أنت", "هو", "المكان")
    )

    /**
     * Spanish shortcut table, consulted by shortcutFor only while lang is "es".
     */
    private val shortcutsEs = mapOf(
        "q" to "que", "xq" to "porque", "pq" to "porque", "tb" to "también", "tmb" to "también",
        "xfa" to "por favor", "pf" to "por favor", "dnd" to "dónde", "ke" to "que",
        "bn" to "bien", "msj" to "mensaje", "grax" to "gracias", "gracs" to "gracias", "tqm" to "te quiero mucho"
    )

    /**
     * Starts as "pt" to match the Portuguese dict built below. Only setLanguage writes it; low,
     * up, shortcutFor, correct and next read it.
     */
    @Volatile private var lang = "pt"
    // @Volatile: o carregamento do dicionário aberto em segundo plano pode recriar a lista.
    @Volatile private var dict: List<String> = (pt + ptExtra + ptExtra2).distinct()
    // Versões normalizadas (sem acento, minúsculas) para comparação.
    @Volatile private var normDict: List<String> = dict.map { norm(it) }
    // Palavras existentes do idioma atual (estão em `dict`).
    @Volatile private var dictSet: HashSet<String> = HashSet(dict)
    // Forma normalizada → primeira palavra do dicionário com essa forma.
    @Volatile private var normMap: HashMap<String, String> =
        HashMap<String, String>().also { m ->
            dict.forEachIndexed { i, w -> m.putIfAbsent(normDict[i], w) }
        }
    // Modo de correção precisa (tolerante a acentos e por distância); desligado por padrão.
    @Volatile var precise = false

    /** Idioma para o qual o dicionário aberto foi carregado; vazio força recarregar. */
    @Volatile private var openFor = ""

    /** Instala uma nova lista de palavras como dicionário ativo. */
    private fun install(words: List<String>) {
        // All lookups are derived from the same list, so index i of normDict is always the
        // normalized form of words[i].
        val norms = words.map { norm(it) }
        val set = HashSet(words)
        // putIfAbsent keeps the earliest word for each normalized form. For example, "e" and "é"
        // both normalize to "e", and normMap keeps whichever appears first in words.
        val map = HashMap<String, String>()
        words.forEachIndexed { i, w -> map.putIfAbsent(norms[i], w) }
        // Each structure is fully built in a local before its field is assigned, so a reader never
        // sees a half-filled set or map; dict is assigned last.
        dictSet = set
        normMap = map
        normDict = norms
        dict = words
    }

    /** Força o recarregamento do dicionário ABERTO do idioma atual. */
    fun reloadOpenDictionary() { openFor = ""; setLanguage(lang) }

    /** Troca o dicionário de autocorreção/sugestões conforme o idioma do teclado. */
    @Synchronized
    fun setLanguage(l: String) {
        // Returns early only when both the language and its loaded open dictionary already match.
        // On the very first call openFor is still empty, so the body runs even for "pt";
        // reloadOpenDictionary clears openFor for the same reason.
        if (l == lang && openFor == l) return
        // Set before the thread starts, so a repeat call for the same language while the load is
        // still running returns early instead of starting a second load.
        openFor = l
        lang = l
        // Vocabulário embutido do idioma; os demais começam vazios e dependem do dicionário aberto.
        val bulkBase = when (l) {
            "ar" -> ar;  "en" -> en;  "es" -> es;  "ru" -> ru
            "fr", "tr", "vi", "id" -> emptyList<String>()
            else -> pt + ptExtra + ptExtra2
        }
        // distinct drops repeats but keeps first-occurrence order, and that order matters because
        // index decides ranking in correct, correctPrecise and complete. "fr", "tr", "vi" and "id"
        // start with an empty dict until the open dictionary arrives. Any code not listed,
        // including unknown ones, falls back to the Portuguese lists.
        dict = bulkBase.distinct()
        // d is the list that every following lookup is derived from, and it is also the base
        // handed to the loader thread.
        val d = dict
        // Same derivation as install, done inline so suggestions for the new language work
        // immediately, before any background load finishes.
        normDict = d.map { norm(it) }
        dictSet = HashSet(d)
        val m = HashMap<String, String>()
        // Keeps the first dictionary word for each normalized form, as in install.
        d.forEachIndexed { i, w -> m.putIfAbsent(normDict[i], w) }
        normMap = m

        // Carrega em segundo plano o dicionário ABERTO do idioma; se não houver,
        // tenta baixá-lo (quando o DictionaryDownloader permitir) e junta à base.
        loadToken++   // invalida carregamento anterior (ao trocar de idioma)
        val myToken = loadToken
        // The thread merges with this call's base list, not with whatever dict holds when it
        // finishes.
        val base = d
        // Disk and download work run off the calling thread.
        val t = Thread {
            // OpenDictionary.load returns a word list for language l; an empty list means nothing
            // is available.
            var words = OpenDictionary.load(appCtx, l)
            // A download is attempted only when nothing was loaded and
            // DictionaryDownloader.shouldAutoTry allows it for this language.
            if (words.isEmpty() && DictionaryDownloader.shouldAutoTry(appCtx, l)) {
                // Reloads only when download reports success. Otherwise words stays empty and
                // nothing is installed.
                if (DictionaryDownloader.download(appCtx, l)) {
                    words = OpenDictionary.load(appCtx, l)
                }
            }
            // Locks the same monitor as the @Synchronized setLanguage, so the token check and
            // install cannot interleave with a language switch. Example: if a call for "es" sets
            // the token to n and a call for "ru" raises it to n+1 before the Spanish load ends,
            // the Spanish thread sees n != n+1 and discards its words.
            synchronized(this@Suggestions) {
                // An empty result leaves the built-in base in place.
                if (words.isNotEmpty() && myToken == loadToken)
                    // Base words come first, so built-in words keep their low indices and their
                    // ranking priority. distinct removes open-dictionary words that are already in
                    // the base.
                    install((base + words).distinct())
            }
        }
        // Minimum priority, so the load yields to input handling; daemon, so it does not keep the
        // process alive.
        t.priority = Thread.MIN_PRIORITY; t.isDaemon = true; t.start()
    }

    // Contador de geração do carregamento assíncrono do dicionário aberto: incrementa a
    // cada setLanguage para que carregamentos antigos (de idioma anterior) NÃO instalem.
    @Volatile private var loadToken = 0

    /**
     * Locale used for case mapping only while lang is "tr".
     */
    private val trLocale = Locale("tr")
    /**
     * With the Turkish locale, "I" lowercases to dotless "ı" and "i" uppercases to dotted "İ".
     * Every other language uses Locale.ROOT, so results do not depend on the device locale.
     */
    private fun low(s: String) = s.lowercase(if (lang == "tr") trLocale else Locale.ROOT)
    private fun up(s: String) = s.uppercase(if (lang == "tr") trLocale else Locale.ROOT)

    /**
     * Normaliza só para COMPARAR: minúsculas, sem acentos e sem marcas árabes. Nunca
     * transforma a entrada do usuário; o resultado é sempre associado de volta a uma
     * palavra do dicionário.
     */
    private fun norm(s: String): String {
        // Lowercases first, then NFD splits accented letters into a base letter plus a combining
        // mark. For example, "Não" becomes "na", a combining tilde, then "o".
        val d = Normalizer.normalize(low(s), Normalizer.Form.NFD)
        // Capacity is the decomposed length; the output can only be the same length or shorter.
        val sb = StringBuilder(d.length)
        for (ch in d) {
            // Works on UTF-16 code units, so characters outside the Basic Multilingual Plane pass
            // through unchanged as surrogate pairs.
            val c = ch.code
            // remove marcas diacríticas latinas + árabes (harakat) + alef sobrescrito + tatweel
            if ((c in 0x0300..0x036F) || (c in 0x064B..0x065F) || c == 0x0670 || c == 0x0640) continue
            // "đ" and "ı" have no NFD decomposition, so they are mapped by hand. Together with the
            // dropped combining dot above, this lets "I", "ı", "İ" and "i" all compare as "i".
            sb.append(when (ch) { 'đ' -> 'd'; 'ı' -> 'i'; else -> ch })
        }
        // Worked example: "Não" gives "nao".
        return sb.toString()
    }

    // Posição (linha, coluna) de cada tecla no layout QWERTY com ç.
    private val keyPos: Map<Char, Pair<Int, Int>> = run {
        // Each row is indexed as a plain grid with no stagger: 'q' is (0,0), 'a' is (1,0), 'z' is
        // (2,0) and 'ç' is (1,9).
        val m = HashMap<Char, Pair<Int, Int>>()
        // Only lowercase unaccented letters and 'ç' get positions.
        for ((r, row) in listOf("qwertyuiop", "asdfghjklç", "zxcvbnm").withIndex())
            for ((c, ch) in row.withIndex()) m[ch] = Pair(r, c)
        m
    }
    private fun adjacent(a: Char, b: Char): Boolean {
        // Characters without a position are never adjacent, so dist charges them the full 1.0.
        // This covers uppercase, accented, Cyrillic and Arabic letters and digits.
        val pa = keyPos[a] ?: return false; val pb = keyPos[b] ?: return false
        val dr = abs(pa.first - pb.first); val dc = abs(pa.second - pb.second)
        // Neighbors are the next key in the same row, or any key one row away whose column differs
        // by at most 1. For example, 's' at (1,1) touches 'a', 'd', 'q', 'w', 'e', 'z', 'x' and
        // 'c'.
        return (dr == 0 && dc == 1) || (dr == 1 && dc <= 1)
    }
    /** Distância de edição: mesma letra → 0; teclas vizinhas → 0,5; demais → 1;
     *  inserção/remoção → 1; transposição de letras vizinhas → 1. */
    private fun dist(a: String, b: String): Double {
        // Dynamic-programming table of (n+1) by (m+1) cells, so cost grows with n times m.
        val n = a.length; val m = b.length
        val d = Array(n + 1) { DoubleArray(m + 1) }
        // First column and first row hold the cost of deleting or inserting every character up to
        // that point.
        for (i in 0..n) d[i][0] = i.toDouble(); for (j in 0..m) d[0][j] = j.toDouble()
        for (i in 1..n) for (j in 1..m) {
            // Substitution costs 0 for equal characters, 0.5 for neighboring keys and 1 otherwise.
            val c = if (a[i-1] == b[j-1]) 0.0 else if (adjacent(a[i-1], b[j-1])) 0.5 else 1.0
            // Cheapest of deletion, insertion and substitution.
            var v = min(d[i-1][j] + 1.0, min(d[i][j-1] + 1.0, d[i-1][j-1] + c))
            // transposição: dcias -> dicas
            if (i > 1 && j > 1 && a[i-1] == b[j-2] && a[i-2] == b[j-1])
                // Swapping two neighboring letters costs 1 as a single edit, instead of two
                // substitutions.
                v = min(v, d[i-2][j-2] + 1.0)
            d[i][j] = v
        }
        // Worked example for dist("cadq", "casa"): c and a match, d→s are neighbors for 0.5, and
        // q→a are neighbors for 0.5, giving 1.0 in total.
        return d[n][m]
    }

    /** Forma normalizada sem as vogais a, e, i, o, u. */
    private fun consonants(s: String): String = norm(s).filter { it !in "aeiou" }

    /** Correção conservadora: só palavras de 4+ letras fora do dicionário; troca pela
     *  palavra de mesmo tamanho e mesma inicial a uma letra (ou uma transposição) de
     *  diferença, se não houver ambiguidade. No modo preciso usa correctPrecise. */
    fun correct(word: String): String? {
        // The shortcut is checked first, whatever the length, mode or language: "Vc" gives "Você".
        // Outside pt and es shortcutFor returns null, so only those languages expand.
        shortcutFor(low(word))?.let { return matchCase(word, it) }   // "nn"→"não"
        // "vi" gets no correction beyond the shortcut check. Precise mode hands everything else to
        // correctPrecise.
        return if (lang == "vi") null else if (precise) correctPrecise(word) else {
            // Words under 4 letters are never corrected in this mode.
            if (word.length < 4) return null
            // Any digit, apostrophe or symbol in the word disables correction.
            if (!word.all { it.isLetter() }) return null
            val w = low(word)
            // Known words are left alone, and so are words in the user's offered list.
            if (w in dictSet || offered.containsKey(w)) return null
            var best: String? = null
            var bestIdx = -1
            // Uma segunda candidata bem mais abaixo no dicionário não anula a primeira
            // (se esta estiver entre as 4000 primeiras); senão a correção é ambígua.
            for ((i, c) in dict.withIndex()) {
                // Only words with the same length and first letter are candidates. Since w has at
                // least 4 letters and c has the same length, c[0] exists.
                if (c.length != w.length || c[0] != w[0]) continue
                // Accepts either one substituted letter or one swap of neighboring letters.
                if (sameLengthOneOff(w, c)) {
                    // On finding a second candidate at index i, gives up if the first is at index
                    // 4000 or later, or if i is at most 4*bestIdx + 50; otherwise it keeps the
                    // first and stops. Example: with the first candidate at 10, the limit is 90,
                    // so a second at 70 cancels while a second at 200 keeps the first.
                    if (best != null) { if (bestIdx >= 4000 || i <= bestIdx * 4 + 50) return null; break }
                    best = c; bestIdx = i
                }
            }
            // Returns null if nothing matched, otherwise the candidate in the typed
            // capitalization.
            best?.let { matchCase(word, it) }
        }
    }

    /** Correção precisa: forma acentuada conhecida, esqueleto só de consoantes e, por
     *  fim, a palavra mais próxima por distância. Devolve a palavra corrigida ou null. */
    private fun correctPrecise(word: String): String? {
        // Single letters are never corrected here.
        if (word.length < 2) return null
        if (!word.all { it.isLetter() }) return null
        val w = low(word)
        if (w in dictSet || offered.containsKey(w)) return null                 // já é palavra válida
        // nw is the accent-free form used in all three steps below.
        val nw = norm(w)
        // (1) forma acentuada conhecida
        normMap[nw]?.let { return matchCase(word, it) }
        // (2) digitado só com consoantes → palavra cujo esqueleto casa
        if (nw.none { it in "aeiou" }) dict.indices.forEach { i ->
            if (normDict[i].length > nw.length && consonants(dict[i]) == nw)
                // Returns the first word in dict order that is longer than the input and whose
                // vowel-less skeleton equals it; for "cs", a word such as "casa" qualifies. Only
                // a, e, i, o and u count as vowels, and accents are stripped first.
                return matchCase(word, dict[i])
        }
        // Two-letter words stop after the first two steps.
        if (w.length < 3) return null
        // Palavra Capitalizada (resto em minúsculas) é tratada como nome próprio: não corrige.
        if (word[0].isUpperCase() && word.drop(1).all { it.isLowerCase() }) return null
        // (3) distância, com tolerância conforme o tamanho da palavra
        val maxD = when { w.length <= 3 -> 1.0; w.length <= 5 -> 1.5; w.length <= 7 -> 2.0; else -> 2.5 }
        var best: String? = null
        // Lower scores win.
        var bestScore = Double.MAX_VALUE
        fun consider(c: String, nc: String, bonus: Double, rank: Double) {
            // Candidates whose length differs by more than maxD are dropped before the costlier
            // dist call.
            if (abs(nc.length - nw.length) > maxD) return
            // Distance is measured on normalized forms, so accent differences cost nothing here.
            var d = dist(nw, nc)
            // 1ª letra diferente (e não vizinha) custa um pouco mais
            if (nc[0] != nw[0] && !adjacent(nc[0], nw[0])) d += 0.4
            // Candidates beyond the tolerance for this word length are rejected; a 4-letter word
            // allows up to 1.5.
            if (d > maxD) return
            // Score is distance minus usage bonus plus rank. Because the comparison is strict,
            // ties keep the earlier candidate, and dictionary words are considered before offered
            // words.
            val sc = d - bonus + rank
            if (sc < bestScore) { bestScore = sc; best = c }
        }
        // Rank adds 0.0002 per index, capped at index 2000 (0.4), so among equal distances earlier
        // dictionary words win. Example: "cadq" against "casa" has distance 1.0 and equal first
        // letters, so its score is 1.0 plus the rank of "casa".
        dict.indices.forEach { i ->
            // rank: desempate pela posição no dicionário
            consider(dict[i], normDict[i], 0.0, 0.0002 * min(i, 2000))
        }
        // palavras aprendidas ganham bônus pelo uso
        offered.forEach { (k, v) -> consider(k, norm(k), min(v, 5) * 0.08, 0.0) }
        // Offered words earn 0.08 per use, up to 5 uses (0.4), which lets a frequently used word
        // beat a slightly closer dictionary word. Returns null if no candidate stayed within maxD.
        return best?.let { matchCase(word, it) }
    }

    /** Até 3 completamentos a partir do prefixo. */
    fun complete(prefix: String): List<String> {
        // An empty prefix yields nothing.
        if (prefix.isEmpty()) return emptyList()
        // The lowercased form is used for matching, while the original prefix is kept for
        // matchCase at the end.
        val p = low(prefix)
        val out = LinkedHashSet<String>()   // preserva a ordem, sem duplicatas
        // A shortcut expansion, when present, is always the first suggestion.
        shortcutFor(p)?.let { out.add(it) }                  // atalho "nn"→"não" sai na frente
        // Sugestões aprendidas (palavras do usuário) — mais usadas primeiro
        offered.entries
            .filter { it.key.startsWith(p) && it.key != p }
            .sortedByDescending { it.value }
            .forEach { out.add(it.key) }
        // Depois o dicionário, na sua ordem
        for (w in dict) {
            // Words equal to the prefix are skipped. The cap of 6 is checked after each add, and
            // since offered words were added without a cap, out may already hold more than 6 here.
            if (w.startsWith(p) && w != p) out.add(w)
            if (out.size >= 6) break
        }
        // Tolerante a acento / digitação incompleta: casa insensível a acentos
        // ("nao" acha "não") e, se ainda faltar, aceita prefixos a até 1 de distância.
        if (precise && out.size < 3) {
            // Accent-insensitive pass over normDict: "nao" finds "não" through its normalized
            // form.
            val np = norm(p)
            for (i in dict.indices) {
                // dict[i] is compared with the lowercased prefix, so an accented word whose
                // normalized form starts with np is still offered.
                if (normDict[i].startsWith(np) && dict[i] != p) out.add(dict[i])
                if (out.size >= 6) break
            }
            // The fuzzy pass runs only for normalized prefixes of 3 or more characters, and only
            // while fewer than 3 results remain.
            if (out.size < 3 && np.length >= 3) {
                val fz = ArrayList<Pair<String, Double>>()
                for (i in dict.indices) {
                    val c = normDict[i]
                    // Candidates shorter than the prefix, or equal to it once normalized, are
                    // skipped.
                    if (c.length < np.length || c == np) continue
                    // Compares the prefix with the candidate's first np.length characters. For
                    // "cqs" against "casa" this costs 0.5, since q and a are neighbors.
                    val d = dist(np, c.take(np.length))
                    // Keeps distances of at most 1.0. The index tiebreak adds at most 0.2, below
                    // the 0.5 step between possible distances, so it only orders words at equal
                    // distance.
                    if (d <= 1.0) fz.add(dict[i] to (d + i.coerceAtMost(2000) * 0.0001))
                }
                // sortBy is stable, so equal scores keep dictionary order.
                if (fz.size > 1) fz.sortBy { it.second }
                fz.forEach { out.add(it.first) }
            }
        }
        // At most 3 results, each capitalized like the typed prefix.
        return out.take(3).map { matchCase(prefix, it) }
    }

    /** Próximas palavras prováveis após `previous` (bigramas curados do idioma atual). */
    fun next(previous: String): List<String> {
        // Same language mapping as setLanguage: "fr", "tr", "vi" and "id" have no bigrams, and
        // unknown codes use Portuguese.
        val m: Map<String, List<String>> = when (lang) {
            "ar" -> nextAr; "en" -> nextEn; "es" -> nextEs; "ru" -> nextRu
            "fr", "tr", "vi", "id" -> emptyMap()
            else -> nextPt
        }
        // Entries are returned as stored, with no matchCase applied; a word without an entry gives
        // an empty list.
        return m[low(previous)] ?: emptyList()
    }

    /** Aprende palavras fora do dicionário, contando o uso. */
    fun learn(word: String) {
        val w = low(word)
        // Fewer than 3 letters, or any non-letter character, rejects the word, so digit strings
        // are never stored.
        if (w.length < 3 || !w.all { it.isLetter() }) return  // sem números/símbolos (CPF, cartão…)
        // Only dictSet is checked, so words from an installed open dictionary also count as known.
        if (w in dictSet) return          // já é do dicionário
        // The count starts at 1 on first use.
        val n = (learned[w] ?: 0) + 1
        learned[w] = n
        // limite de 500 palavras: descarta a menos usada
        if (learned.size > 500) {
            // When a new word pushes the map past 500 entries, one entry with the lowest count is
            // removed from both the map and the preferences. A newcomer has count 1, so it can be
            // the one removed.
            learned.entries.minByOrNull { it.value }?.let { learned.remove(it.key); sp.edit().remove(it.key).apply() }
        }
        // The write is skipped when the word was just evicted, so the preferences do not regain an
        // evicted entry; apply writes asynchronously.
        if (learned.containsKey(w)) sp.edit().putInt(w, n).apply()
    }

    /**
     * Case changes go through up, so the Turkish locale applies when lang is "tr".
     */
    private fun matchCase(src: String, w: String): String = when {
        // Two or more characters, all uppercase, uppercase the whole result: "VC" gives "VOCÊ". A
        // single capital letter falls through to the next rule.
        src.length > 1 && src.all { it.isUpperCase() } -> up(w)
        // An uppercase first character uppercases only the first letter of w: "Vc" gives "Você".
        src.isNotEmpty() && src[0].isUpperCase() && w.isNotEmpty() -> up(w[0].toString()) + w.substring(1)
        else -> w
    }

    private fun sameLengthOneOff(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        // first records the index of the first difference, used for the swap check.
        var diffs = 0; var first = -1
        for (i in a.indices) if (a[i] != b[i]) {
            if (first < 0) first = i
            diffs++
            if (diffs > 2) return false
        }
        // Exactly one difference gives true. Exactly two give true only when they sit side by side
        // with the letters crossed, as in "caas" against "casa" at indices 2 and 3. Identical
        // strings give false.
        return when (diffs) { 0 -> false; 1 -> true; 2 -> first + 1 < a.length && a[first] == b[first + 1] && a[first + 1] == b[first]; else -> false }
    }

}
